package com.norrenix.jira;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.Date;

import com.norrenix.jira.ao.DeletedIssueAO;
import com.norrenix.jira.dto.DeletedIssueInfo;
import com.norrenix.jira.services.DeletedIssueService;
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
            // The port 2990 must match the base URL in the expected avatar links, which the audit
            // and exclusion tests compare in full.
            jira = new JiraStandIn("stubs/jira-seed.json", 2990);
        } catch (Exception e) {
            // Wrapped unchecked so subclasses need no throws clause; a seed that fails to load
            // fails every test at construction.
            throw new IllegalStateException(e);
        }
    }

    protected void license(boolean evaluation, LicenseError error) {
        // A null error installs a valid licence with no error; evaluation true gives an evaluation
        // licence.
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
        // A null operation makes this a single delete; the bulk test passes a SpanningOperation
        // here instead.
        issues.delete(issues.getIssueByKeyIgnoreCase(key), jira.bean(JiraAuthenticationContext.class).getLoggedInUser(), null);
    }

    protected void setting(String key, String value) {
        jira.bean(PluginSettingsFactory.class).createSettingsForKey("com.norrenix.addons.who-deleted-my-issues").put(key, value);
    }

    /**
     * A record stored as the listener stores one, deleted at the given time.
     */
    protected DeletedIssueAO record(String key, long issueId, String user, long deletedAt) {
        // Keys starting with "A" get issue type 10001 and all others 10002, and the summary is
        // "Summary of " plus the key; the filter tests rely on both.
        return jira.bean(DeletedIssueService.class).create(DeletedIssueInfo.builder().issueKey(key).issueId(issueId)
                .issueUsername(user).issueSummary("Summary of " + key).issueType(key.startsWith("A") ? "10001" : "10002")
                .issueDeletionDate(new Date(deletedAt)).build());
    }
}
