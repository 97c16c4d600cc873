// Stand-in for Jira's ProjectPermissionKey.
package com.atlassian.jira.security.plugin;

import lombok.Value;

@Value
public class ProjectPermissionKey {
    String key;
}
