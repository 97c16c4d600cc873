package com.norrenix.jira.listeners;

import com.atlassian.jira.event.operation.SpanningOperation;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.norrenix.jira.StandInJiraTest;
import com.norrenix.jira.ao.DeletedIssueAO;
import com.norrenix.jira.services.DeletedIssueService;
import com.norrenix.jira.services.ExceptProjectService;
import org.junit.jupiter.api.Test;
import standin.StandInIssues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IssueDeletionListenerTest extends StandInJiraTest {
    private final DeletedIssueService service = jira.bean(DeletedIssueService.class);

    @Test
    void recordsTheDeletedIssueWithItsFieldsSnapshotAndComments() {
        license(false, null);
        login("admin");
        delete("ALPHA-1");

        // The record is found by the deleted issue's id, 10000 for ALPHA-1. The delete helper
        // passes no spanning operation, which leaves the record not bulk.
        DeletedIssueAO record = service.findById(10000);
        assertEquals("ALPHA-1", record.getKey());
        assertEquals("admin", record.getUsername());
        assertEquals("Set up the build; then the tests", record.getSummary());
        assertEquals("10001", record.getIssueType());
        assertEquals("Maven & the \"CI\" pipeline", record.getDescription());
        assertEquals("alice", record.getReporter());
        assertEquals("bob", record.getAssignee());
        assertEquals("Open", record.getStatus());
        assertEquals("Done", record.getResolution());
        assertFalse(record.isBulk());
        assertTrue(record.getDateDelMiliseconds() > 0);
        assertTrue(record.getCSV().contains("customfield_10010|Custom field (Story Points)"), record.getCSV());
        assertEquals(2, service.findCommentsByIssueKey("ALPHA-1").length);
    }

    @Test
    void savesOnlyTheFieldsWhoseSettingIsOnAndFlagsABulkDelete() {
        license(false, null);
        login("admin");
        // With every save* setting off, only the summary among the checked fields survives, and no
        // comments are stored.
        for (String setting : new String[]{"saveDescription", "saveReporter", "saveAssignee", "saveStatus", "saveResolution", "saveCsv", "saveComments"}) {
            setting(setting, "off");
        }
        StandInIssues issues = jira.bean(StandInIssues.class);
        // A SpanningOperation of type BULK_DELETE is what sets the bulk flag.
        issues.delete(issues.getIssueByKeyIgnoreCase("ALPHA-1"), jira.bean(JiraAuthenticationContext.class).getLoggedInUser(),
                new SpanningOperation("BULK_DELETE", "op-1"));

        DeletedIssueAO record = service.findById(10000);
        assertEquals("Set up the build; then the tests", record.getSummary());
        assertNull(record.getDescription());
        assertNull(record.getReporter());
        assertNull(record.getAssignee());
        assertNull(record.getStatus());
        assertNull(record.getResolution());
        assertNull(record.getCSV());
        assertTrue(record.isBulk());
        assertEquals(0, service.findCommentsByIssueKey("ALPHA-1").length);
    }

    @Test
    void recordsNothingWithoutAValidLicenceForAnExcludedProjectOrPastTenOnEvaluation() {
        login("admin");
        // No licence is installed yet, so this deletion leaves no record, and neither does the
        // next one under an expired licence.
        delete("ALPHA-2");
        license(false, LicenseError.EXPIRED);
        delete("ALPHA-3");
        assertEquals(0, service.getDeletedIssuesCount());

        license(false, null);
        // 10001 is BETA's project, so BETA-1 is not recorded.
        jira.bean(ExceptProjectService.class).addProjectException("10001");
        delete("BETA-1");
        assertEquals(0, service.getDeletedIssuesCount());

        license(true, null);
        // Nine records plus ALPHA-1 reach ten on the evaluation licence. BETA-2 is then not
        // recorded even though its project is no longer excluded, because the count is already
        // ten.
        for (int i = 1; i <= 9; i++) {
            record("OLD-" + i, i, "admin", i);
        }
        delete("ALPHA-1");
        assertEquals(10, service.getDeletedIssuesCount());
        jira.bean(ExceptProjectService.class).deleteByProjectId(10001);
        delete("BETA-2");
        assertEquals(10, service.getDeletedIssuesCount());
    }
}
