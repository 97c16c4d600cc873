// Stand-in for Jira's Priority.
package com.atlassian.jira.issue.priority;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Priority {
    private final String id;
    private final String name;
}
