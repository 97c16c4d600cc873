// Stand-in for Jira's SearchContext.
package com.atlassian.jira.issue.search;

public class SearchContext {
}
