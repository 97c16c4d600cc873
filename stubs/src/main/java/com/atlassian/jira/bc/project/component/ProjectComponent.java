// Stand-in for Jira's ProjectComponent.
package com.atlassian.jira.bc.project.component;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ProjectComponent {
    private final Long id;
    private final String name;
    private final Long projectId;
}
