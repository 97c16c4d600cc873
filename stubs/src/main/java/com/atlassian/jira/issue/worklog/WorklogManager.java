// Stand-in for Jira's WorklogManager.
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.user.ApplicationUser;

public interface WorklogManager {
    Worklog create(ApplicationUser user, Worklog worklog, Long newEstimate, boolean dispatchEvent);
}
