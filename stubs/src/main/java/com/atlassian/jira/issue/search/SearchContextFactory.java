// Stand-in for Jira's SearchContextFactory.
package com.atlassian.jira.issue.search;

public interface SearchContextFactory {
    SearchContext create();
}
