// Stand-in for Jira's GlobalPermissionKey: the global permissions this plug-in checks.
package com.atlassian.jira.permission;

public enum GlobalPermissionKey {
    ADMINISTER,
    SYSTEM_ADMIN
}
