// Stand-in for Jira's ResolutionManager.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.resolution.Resolution;

public interface ResolutionManager {
    Resolution getResolutionByName(String name);
}
