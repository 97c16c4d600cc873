// Stand-in for Jira's SpanningOperation: the bulk operation an event belongs to.
package com.atlassian.jira.event.operation;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SpanningOperation {
    private final String type;
    private final String id;
}
