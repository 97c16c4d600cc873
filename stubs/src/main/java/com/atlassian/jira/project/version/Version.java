// Stand-in for Jira's Version.
package com.atlassian.jira.project.version;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Version {
    private final Long id;
    private final String name;
}
