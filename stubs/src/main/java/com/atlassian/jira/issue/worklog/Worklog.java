// Stand-in for Jira's Worklog.
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.issue.Issue;

import java.util.Date;

public interface Worklog {
    Issue getIssue();

    String getAuthorKey();

    String getComment();

    Date getStartDate();

    Long getTimeSpent();
}
