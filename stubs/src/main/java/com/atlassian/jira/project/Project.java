// Stand-in for Jira's Project.
package com.atlassian.jira.project;

import com.atlassian.jira.project.type.ProjectTypeKey;
import com.atlassian.jira.project.version.Version;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Project {
    private final Long id;
    private final String key;
    private final String name;
    private final ProjectTypeKey projectTypeKey;
    private final Collection<Version> versions;
}
