// Stand-in for Jira's Label.
package com.atlassian.jira.issue.label;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Label {
    private final Long issueId;
    private final String label;
}
