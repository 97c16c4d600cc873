// Stand-in for Jira's VersionManager.
package com.atlassian.jira.project.version;

import java.util.Collection;

public interface VersionManager {
    Collection<Version> getVersionsByName(String name);
}
