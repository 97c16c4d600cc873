// Stand-in for Jira's MutableIssue.
package com.atlassian.jira.issue;

public class MutableIssue extends Issue {
}
