/*
 * Exercises the deleted-issue service's bulk purge, paging, counting and date queries over records
 * made directly or by deleting seed issues.
 */
package com.norrenix.jira.services;

import com.norrenix.jira.StandInJiraTest;
import com.norrenix.jira.ao.DeleteLogAO;
import com.norrenix.jira.ao.DeletedIssueAO;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DeletedIssueServiceTest extends StandInJiraTest {
    private final DeletedIssueService service = jira.bean(DeletedIssueService.class);

    @Test
    void purgesAllRecordsInBatchesWithOneAuditEntry() {
        license(false, null);
        login("admin");
        delete("ALPHA-1");
        for (int i = 1; i <= 450; i++) {
            record("BETA-" + i, i, "bob", i);
        }
        // deleteAll removes the 451 records, ALPHA-1 plus 450 made directly, along with ALPHA-1's
        // comments. It writes one audit entry for the whole purge under the logged-in admin.
        service.deleteAll();

        assertEquals(0, service.getDeletedIssuesCount());
        assertEquals(0, service.findCommentsByIssueKey("ALPHA-1").length);
        DeleteLogAO[] log = jira.bean(DeletedLogService.class).findAll();
        assertEquals(1, log.length);
        assertEquals(451L, log[0].getNumDeleted());
        assertEquals("admin", log[0].getUser());
    }

    @Test
    void pagesCountsAndFindsRecordsDeletedBeforeADate() {
        for (int i = 1; i <= 201; i++) {
            record((i % 3 == 0 ? "BETA-" : "ALPHA-") + i, i, "bob", 1000L * i);
        }
        // findAll takes a zero-based page and a size. Page 0 of 200 is full, and page 1 holds only
        // the oldest record, ALPHA-1 at 1000 ms.
        assertEquals(200, service.findAll(0, 200).length);
        assertEquals(List.of("ALPHA-1"), Arrays.stream(service.findAll(1, 200)).map(DeletedIssueAO::getKey).collect(Collectors.toList()));
        // Every third of the 201 records is BETA, 67 in all, and a lower-case term finds them.
        assertEquals(67, service.count("beta"));
        // The cutoff is exclusive, so BETA-3 at exactly 3000 ms is left out, and the result runs
        // oldest first.
        assertEquals(List.of("ALPHA-1", "ALPHA-2"), Arrays.stream(service.findIssuesDeletedBefore(new Date(3000)))
                .map(DeletedIssueAO::getKey).collect(Collectors.toList()));
    }
}
