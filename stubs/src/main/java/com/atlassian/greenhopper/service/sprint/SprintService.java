// Stand-in for Jira Software's SprintService: only the lookup by name this plug-in calls.
package com.atlassian.greenhopper.service.sprint;

import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface SprintService {
    ServiceOutcome<Collection<Sprint>> findSprintsByName(ApplicationUser user, String name, int limit, boolean flag);
}
