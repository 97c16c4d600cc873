/*
 * Checks the project page link to the deleted-issues finder for BETA. The link is listed while
 * enableProjectLog has never been written, and the list is empty once the setting is put to off
 * and then to null.
 */
package com.norrenix.jira.actions.conditions;

import com.atlassian.jira.project.ProjectManager;
import com.norrenix.jira.StandInJiraTest;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ProjectViewLogConditionTest extends StandInJiraTest {

    @Test
    void showsTheProjectLinkOnlyWhenTheSettingIsOn() {
        List<String> link = List.of("/jira/rest/wdmi/1.0/deletedissues/find?projectKey=BETA");
        assertEquals(link, jira.projectLinks(jira.bean(ProjectManager.class).getProjectByCurrentKeyIgnoreCase("BETA")));
        setting("enableProjectLog", "off");
        assertEquals(List.of(), jira.projectLinks(jira.bean(ProjectManager.class).getProjectByCurrentKeyIgnoreCase("BETA")));
        setting("enableProjectLog", null);
        assertEquals(List.of(), jira.projectLinks(jira.bean(ProjectManager.class).getProjectByCurrentKeyIgnoreCase("BETA")));
    }
}
