// Stand-in for Jira's IssueLink.
package com.atlassian.jira.issue.link;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class IssueLink {
    private final Long sourceId;
    private final Long destinationId;
    private final Long linkTypeId;
    private final Long sequence;
}
