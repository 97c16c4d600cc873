// Stand-in for Jira's Status.
package com.atlassian.jira.issue.status;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Status {
    private final String name;
}
