// Stand-in for Jira's IssueLinkManager.
package com.atlassian.jira.issue.link;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface IssueLinkManager {
    Collection<IssueLink> getIssueLinks(Long issueId);

    void createIssueLink(Long sourceId, Long destinationId, Long linkTypeId, Long sequence, ApplicationUser user) throws CreateException;
}
