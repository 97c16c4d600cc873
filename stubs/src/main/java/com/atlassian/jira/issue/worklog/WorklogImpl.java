// Stand-in for Jira's WorklogImpl.
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.issue.Issue;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class WorklogImpl implements Worklog {
    private final WorklogManager worklogManager;
    private final Issue issue;
    private final Long id;
    private final String authorKey;
    private final String comment;
    private final Date startDate;
    private final String groupLevel;
    private final Long roleLevelId;
    private final Long timeSpent;
}
