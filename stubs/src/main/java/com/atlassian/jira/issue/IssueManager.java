// Stand-in for Jira's IssueManager.
package com.atlassian.jira.issue;

public interface IssueManager {
    MutableIssue getIssueObject(Long id);

    MutableIssue getIssueByKeyIgnoreCase(String key);
}
