package com.norrenix.jira.listeners;

import com.norrenix.jira.StandInJiraTest;
import com.norrenix.jira.ao.DeletedIssueAO;
import com.norrenix.jira.services.DeletedIssueService;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IssueDeletionListenerTest extends StandInJiraTest {

    @Test
    void recordsTheDeletedIssueWithItsFieldsSnapshotAndComments() {
        license(false, null);
        login("admin");
        delete("ALPHA-1");

        DeletedIssueService service = jira.bean(DeletedIssueService.class);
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
        assertEquals(2, service.findCommentsById("ALPHA-1").length);
    }
}
