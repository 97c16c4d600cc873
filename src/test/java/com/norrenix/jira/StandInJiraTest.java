package com.norrenix.jira;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import standin.JiraStandIn;
import standin.StandInIssues;
import standin.StandInLicenseManager;
import standin.StandInUsers;

/**
 * Jira wired as the start wires it, from the seed; the tests install a licence and log in by their own calls.
 */
public abstract class StandInJiraTest {
    protected final JiraStandIn jira;

    protected StandInJiraTest() {
        try {
            jira = new JiraStandIn("stubs/jira-seed.json", 2990);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected void license(boolean evaluation, LicenseError error) {
        jira.bean(StandInLicenseManager.class).install(new PluginLicense(evaluation, error == null ? Option.none() : Option.some(error)));
    }

    protected void login(String name) {
        jira.bean(JiraAuthenticationContext.class).setLoggedInUser(jira.bean(StandInUsers.class).getUserByName(name));
    }

    /**
     * Deletes the issue as Jira does for the logged-in user, publishing IssuePreDeleteEvent first.
     */
    protected void delete(String key) {
        StandInIssues issues = jira.bean(StandInIssues.class);
        issues.delete(issues.getIssueByKeyIgnoreCase(key), jira.bean(JiraAuthenticationContext.class).getLoggedInUser(), null);
    }
}
