// Stand-in for Jira's LabelManager.
package com.atlassian.jira.issue.label;

import com.atlassian.jira.user.ApplicationUser;

public interface LabelManager {
    Label addLabel(ApplicationUser user, Long issueId, String label, boolean sendNotification);
}
