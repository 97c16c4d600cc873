// Stand-in for Jira's IssuePreDeleteEvent, published before an issue is deleted.
package com.atlassian.jira.event.issue;

import com.atlassian.jira.event.operation.SpanningOperation;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class IssuePreDeleteEvent {
    private final Issue issue;
    private final ApplicationUser user;
    private final Optional<SpanningOperation> spanningOperation;
}
