// Stand-in for Jira's IssueManager.
package com.atlassian.jira.issue;

import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.user.ApplicationUser;

public interface IssueManager {
    MutableIssue getIssueObject(Long id);

    MutableIssue getIssueByKeyIgnoreCase(String key);

    Issue updateIssue(ApplicationUser user, MutableIssue issue, EventDispatchOption option, boolean sendMail);
}
