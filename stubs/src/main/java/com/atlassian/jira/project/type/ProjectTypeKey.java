// Stand-in for Jira's ProjectTypeKey.
package com.atlassian.jira.project.type;

import lombok.Value;

@Value
public class ProjectTypeKey {
    String key;
}
