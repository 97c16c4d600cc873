// Stand-in for Jira's Resolution.
package com.atlassian.jira.issue.resolution;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Resolution {
    private final String id;
    private final String name;
}
