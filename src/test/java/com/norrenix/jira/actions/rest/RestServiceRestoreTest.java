/*
 * Restores deleted issues through the REST restore call and checks what the new issue gets back
 * from the stored record. The id given to restoreIssue is the deleted issue's id, so after
 * deleting ALPHA-1 the call uses 10000, and a record made directly with id 555 is found the same
 * way. Links to issues that are gone come back as per-link errors rather than failing the restore,
 * and a record whose project no longer exists is refused with 400.
 */
package com.norrenix.jira.actions.rest;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.norrenix.jira.StandInJiraTest;
import com.norrenix.jira.dto.IssueRestorationResult;
import com.norrenix.jira.exports.CSVExporter;
import com.norrenix.jira.services.DeletedIssueService;
import jakarta.ws.rs.core.Response;
import org.junit.jupiter.api.Test;
import standin.StandInIssues;
import standin.StandInUsers;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RestServiceRestoreTest extends StandInJiraTest {
    private final RestService rest = jira.bean(RestService.class);
    private final StandInIssues issues = jira.bean(StandInIssues.class);

    @Test
    void restoresADeletedIssueFromItsSnapshot() {
        license(false, null);
        login("alice");
        delete("ALPHA-1");
        delete("BETA-2");
        // carol is removed before the restore, and the call must still answer 201.
        jira.bean(StandInUsers.class).deleteUser("carol");

        Response response = rest.restoreIssue(10000);
        assertEquals(201, response.getStatus(), String.valueOf(response.getEntity()));
        IssueRestorationResult result = (IssueRestorationResult) response.getEntity();
        // The issue comes back under a new key, ALPHA-4, not ALPHA-1, and the record keeps that
        // key as its restore target.
        assertEquals("ALPHA-4", result.getIssueKey());
        // BETA-2 was deleted above, so its link is reported in the issuelink group, keyed
        // issuelink_BETA-2_1, while the restore as a whole still succeeds.
        assertEquals(Map.of("issuelink_BETA-2_1", "Can't link non-existent issue BETA-2"), result.getErrors().get("issuelink"));
        assertEquals("ALPHA-4", jira.bean(DeletedIssueService.class).findById(10000).getRestoreTo());

        MutableIssue issue = issues.getIssueByKeyIgnoreCase("ALPHA-4");
        assertEquals("Set up the build; then the tests", issue.getSummary());
        assertEquals("Maven & the \"CI\" pipeline", issue.getDescription());
        assertEquals("alice", issue.getReporter().getUsername());
        assertEquals("bob", issue.getAssignee().getUsername());
        assertEquals("Done", issue.getResolution().getName());
        // Components, versions, priority and option fields are compared as id strings, while
        // dates, numbers, text and labels are compared as their shown values.
        Map<String, List<String>> values = issue.getFieldValues();
        assertEquals(List.of("10200"), values.get("components"));
        assertEquals(List.of("10100"), values.get("versions"));
        assertEquals(List.of("10101"), values.get("fixVersions"));
        assertEquals(List.of("1"), values.get("priority"));
        assertEquals(List.of("24/Dec/26"), values.get("duedate"));
        assertEquals(List.of("2.5"), values.get("customfield_10010"));
        assertEquals(List.of("10400"), values.get("customfield_10011"));
        assertEquals(List.of("10402", "10403"), values.get("customfield_10012"));
        assertFalse(values.containsKey("customfield_10013"));
        assertEquals(List.of("ci"), values.get("customfield_10014"));
        assertEquals(List.of("10100"), values.get("customfield_10015"));
        assertEquals(List.of("1"), values.get("customfield_10016"));
        assertEquals(List.of("10001"), values.get("customfield_10017"));
        assertEquals(List.of("Plain notes"), values.get("customfield_10018"));
        assertEquals(List.of("build", "infra"), values.get("labels"));

        // Only the link to ALPHA-2 is recreated, since BETA-2 no longer exists.
        List<IssueLink> links = List.copyOf(jira.bean(IssueLinkManager.class).getIssueLinks(issue.getId()));
        assertEquals(1, links.size());
        assertEquals(issues.getIssueByKeyIgnoreCase("ALPHA-2").getId(), links.get(0).getDestinationId());
        // The worklog appears in the exported CSV as one quoted cell whose parts are joined by
        // semicolons.
        assertTrue(jira.bean(CSVExporter.class).getCSV(issue).contains("\"Pipeline;01/Dec/26 09:30;bob;3600\""));
        List<Comment> comments = jira.bean(CommentManager.class).getComments(issue);
        // Comments come back in their original order, each with its own author rather than alice,
        // who does the restore.
        assertEquals(List.of("alice:Started; see the wiki", "bob:Done <soon>"), comments.stream()
                .map(comment -> comment.getAuthorApplicationUser().getUsername() + ":" + comment.getBody()).collect(Collectors.toList()));
    }

    @Test
    void restoresASubTaskUnderItsParentAndRefusesAProjectThatIsGone() {
        license(false, null);
        login("admin");
        delete("ALPHA-3");
        Response response = rest.restoreIssue(10002);
        assertEquals(201, response.getStatus(), String.valueOf(response.getEntity()));
        // ALPHA-3 is restored under its parent ALPHA-1, issue id 10000, which still exists in this
        // test.
        assertEquals(Long.valueOf(10000), issues.getIssueByKeyIgnoreCase(((IssueRestorationResult) response.getEntity()).getIssueKey()).getParentId());

        record("GONE-1", 555, "admin", 1000);
        // GONE-1 has a record but its project GONE does not exist, so the restore is refused with
        // 400 and a message naming the project key.
        Response gone = rest.restoreIssue(555);
        assertEquals(400, gone.getStatus());
        assertEquals("Issue cannot be restored to a non-existent project 'GONE'", gone.getEntity());
    }
}
