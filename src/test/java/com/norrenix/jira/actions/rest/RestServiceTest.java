/*
 * Exercises the deleted-issues REST calls: the paged, filtered list, the rendered description and
 * comments, the bulk CSV export, purging one record and the project exclusion list. Records are
 * made either by deleting seed issues, which stores them under the issue id (ALPHA-1 is 10000,
 * BETA-1 is 10003), or directly through record with a chosen id and deletion time. The fields
 * argument of getDeletedIssues is a JSON object of data-* filters, and an empty string or {}
 * applies none.
 */
package com.norrenix.jira.actions.rest;

import com.norrenix.jira.StandInJiraTest;
import com.norrenix.jira.dto.DeletedIssueRestModel;
import com.norrenix.jira.dto.ExcludedProjectInfo;
import com.norrenix.jira.dto.PaginationResponseDTO;
import com.norrenix.jira.services.DeletedIssueService;
import com.norrenix.jira.services.DeletedLogService;
import com.norrenix.jira.services.ExceptProjectService;
import com.norrenix.jira.vos.CommentVO;
import jakarta.ws.rs.core.Response;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RestServiceTest extends StandInJiraTest {
    private final RestService rest = jira.bean(RestService.class);

    /**
     * Fails the test on any status other than 200, showing the entity, before casting the entity
     * to a page of models.
     */
    @SuppressWarnings("unchecked")
    private PaginationResponseDTO<DeletedIssueRestModel> find(String projectKey, int page, String fields) {
        Response response = rest.getDeletedIssues(projectKey, page, fields);
        assertEquals(200, response.getStatus(), String.valueOf(response.getEntity()));
        return (PaginationResponseDTO<DeletedIssueRestModel>) response.getEntity();
    }

    private static List<String> keys(PaginationResponseDTO<DeletedIssueRestModel> page) {
        return page.getPageElements().stream().map(DeletedIssueRestModel::getIssueKey).collect(Collectors.toList());
    }

    @Test
    void browsesTwentyFiveAPageNewestFirstFilteredAndLimitedToAProject() {
        license(false, null);
        // Twenty ALPHA records are made at i million ms, odd ones by admin and even ones by alice.
        // Ten BETA records by bob each sit half a million ms after the ALPHA of the same number.
        for (int i = 1; i <= 20; i++) {
            record("ALPHA-" + i, 100 + i, i % 2 == 0 ? "alice" : "admin", 1_000_000L * i);
        }
        for (int i = 1; i <= 10; i++) {
            record("BETA-" + i, 200 + i, "bob", 1_000_000L * i + 500_000);
        }
        login("admin");
        PaginationResponseDTO<DeletedIssueRestModel> first = find(null, 1, "");
        assertEquals(30, first.getTotalElements());
        assertEquals(25, first.getPageElements().size());
        // Newest first, ALPHA-20 at 20,000,000 ms leads. BETA-10 at 10,500,000 falls between
        // ALPHA-11 and ALPHA-10, at index 10.
        assertEquals(List.of("ALPHA-20", "ALPHA-19"), keys(first).subList(0, 2));
        assertEquals(List.of("ALPHA-11", "BETA-10", "ALPHA-10"), keys(first).subList(9, 12));
        // Pages here start at 1: page 2 holds the remaining 5 of the 30, unlike the zero-based
        // audit log.
        assertEquals(5, find(null, 2, "").getPageElements().size());

        PaginationResponseDTO<DeletedIssueRestModel> alpha = find("ALPHA", 1, "");
        assertEquals(20, alpha.getTotalQueriedElements());
        assertTrue(keys(alpha).stream().allMatch(key -> key.startsWith("ALPHA-")));
        // The key filter matches alpha-1 in any case, taking ALPHA-1 and ALPHA-10 to 19. The user
        // filter then keeps alice's even numbers, giving 18, 16, 14, 12 and 10.
        assertEquals(List.of("ALPHA-18", "ALPHA-16", "ALPHA-14", "ALPHA-12", "ALPHA-10"),
                keys(find("ALPHA", 1, "{\"data-issuekey\":\"alpha-1\",\"data-user\":\"alice\"}")));
        // Type 10002 is what record gives keys not starting with A. Of BETA-1 at 1.5M, BETA-2 at
        // 2.5M, BETA-3 at 3.5M and BETA-4 at 4.5M ms, only the middle two fall between 2M and
        // 3.6M.
        assertEquals(List.of("BETA-3", "BETA-2"),
                keys(find(null, 1, "{\"data-issuetype\":\"10002\",\"data-summary\":\"of BETA\",\"data-dateFrom\":\"2000000\",\"data-dateTo\":\"3600000\"}")));
        // Both date bounds are inclusive: ALPHA-2 at exactly 2,000,000 and ALPHA-3 at exactly
        // 3,000,000 are returned along with BETA-2 at 2,500,000.
        assertEquals(List.of("ALPHA-3", "BETA-2", "ALPHA-2"), keys(find(null, 1, "{\"data-dateFrom\":\"2000000\",\"data-dateTo\":\"3000000\"}")));
        assertEquals(30, find(null, 1, "{}").getTotalQueriedElements());
        // An empty data-user value filters nothing, so only the key filter applies, and beta-1
        // matches BETA-10 and BETA-1.
        assertEquals(List.of("BETA-10", "BETA-1"), keys(find(null, 1, "{\"data-user\":\"\",\"data-issuekey\":\"beta-1\"}")));

        // alice may browse ALPHA but not BETA. carol may browse neither a single project nor the
        // whole list, which a null project key asks for.
        login("alice");
        assertEquals(20, find("ALPHA", 1, "").getTotalQueriedElements());
        assertEquals(403, rest.getDeletedIssues("BETA", 1, "").getStatus());
        login("carol");
        assertEquals(403, rest.getDeletedIssues("ALPHA", 1, "").getStatus());
        assertEquals(403, rest.getDeletedIssues(null, 1, "").getStatus());
    }

    @Test
    @SuppressWarnings("unchecked")
    void readsTheRenderedDescriptionAndCommentsOfADeletedIssue() {
        license(false, null);
        login("admin");
        delete("ALPHA-1");
        // The description comes back rendered into a paragraph with the ampersand and quotes
        // escaped, and the comments below are rendered the same way with angle brackets escaped.
        assertEquals("<p>Maven &amp; the &quot;CI&quot; pipeline</p>", find("ALPHA", 1, "").getPageElements().get(0).getDescription());

        Response response = rest.getDeletedComments("ALPHA-1");
        // The comments call answers 202, not 200. Each comment carries its author and a date of
        // two digits, two digits, a four-digit year and then hours and minutes.
        assertEquals(202, response.getStatus());
        List<CommentVO> comments = (List<CommentVO>) response.getEntity();
        assertEquals(List.of("<p>Started; see the wiki</p>", "<p>Done &lt;soon&gt;</p>"),
                comments.stream().map(CommentVO::getComment).collect(Collectors.toList()));
        assertEquals("alice", comments.get(0).getAuthor());
        assertTrue(comments.get(0).getDate().matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d"));
    }

    @Test
    void exportsChosenRecordsAsOneCsvWithMergedHeaders() throws Exception {
        license(false, null);
        login("admin");
        delete("ALPHA-1");
        delete("BETA-1");
        // Record ids go in as one comma-separated string, with spaces allowed. The answer is a
        // file of semicolon-separated, Excel-quoted rows.
        Response response = rest.exportBulkCsv("10000, 10003");
        assertEquals(200, response.getStatus());
        List<CSVRecord> rows = CSVFormat.Builder.create(CSVFormat.EXCEL).setDelimiter(";").build()
                .parse(Files.newBufferedReader(((File) response.getEntity()).toPath())).getRecords();
        // One header row is merged from both issues' headers, followed by one row per issue in the
        // order the ids were given.
        assertEquals(3, rows.size());
        List<String> headers = rows.get(0).toList();
        assertTrue(headers.contains("Blocks:admin.issue.export.field.name.inward.link|Inward issue link (Blocks)"), headers.toString());
        assertTrue(headers.contains("issuelinks|Linked Issues"), headers.toString());
        // Each issue row has as many cells as the merged header. BETA-1 has an empty cell under
        // the Blocks inward link column, while ALPHA-1's two linked issues share one cell joined
        // by a pipe.
        assertEquals(headers.size(), rows.get(1).size());
        assertEquals("Set up the build; then the tests", rows.get(1).get(headers.indexOf("summary|Summary")));
        assertEquals("ALPHA-2|BETA-2", rows.get(1).get(headers.indexOf("Blocks:admin.issue.export.field.name.inward.link|Inward issue link (Blocks)")));
        assertEquals("Plan the launch", rows.get(2).get(headers.indexOf("summary|Summary")));
        assertEquals("", rows.get(2).get(headers.indexOf("Blocks:admin.issue.export.field.name.inward.link|Inward issue link (Blocks)")));

        // An empty id list is refused with 400.
        assertEquals(400, rest.exportBulkCsv("").getStatus());
    }

    @Test
    void purgesOneRecordWithItsCommentsAndLogsIt() {
        license(false, null);
        login("alice");
        delete("ALPHA-1");
        // Purging the record by issue id answers 202.
        assertEquals(202, rest.deleteIssue(10000).getStatus());

        DeletedIssueService service = jira.bean(DeletedIssueService.class);
        // The record and its stored comments are both gone, and a single audit entry names alice
        // as purging one record.
        assertNull(service.findById(10000));
        assertEquals(0, service.findCommentsByIssueKey("ALPHA-1").length);
        assertEquals(1, jira.bean(DeletedLogService.class).findAll().length);
        assertEquals("alice", jira.bean(DeletedLogService.class).findAll()[0].getUser());
        assertEquals(1L, jira.bean(DeletedLogService.class).findAll()[0].getNumDeleted());
    }

    @Test
    @SuppressWarnings("unchecked")
    void jiraAdministratorsExcludeProjectsFromRecording() {
        license(false, null);
        login("alice");
        // Exclusions need Jira administration, so alice, who may browse ALPHA, still gets 403 on
        // all three calls.
        assertEquals(403, rest.addProjectToExceptions("10000").getStatus());
        assertEquals(403, rest.getExcludedProjects().getStatus());
        assertEquals(403, rest.deleteProjectFromExceptions(10000).getStatus());

        login("admin");
        // Several project ids may be added in one comma-separated string. They are listed in that
        // order, each with the user who added it.
        assertEquals(202, rest.addProjectToExceptions("10000,10001").getStatus());
        List<ExcludedProjectInfo> excluded = (List<ExcludedProjectInfo>) rest.getExcludedProjects().getEntity();
        assertEquals(List.of(10000L, 10001L), excluded.stream().map(ExcludedProjectInfo::getProjectId).collect(Collectors.toList()));
        assertEquals("admin", excluded.get(0).getAddedBy());
        assertEquals("http://127.0.0.1:2990/jira/secure/useravatar?ownerId=admin", excluded.get(0).getAvatarURL());
        // ALPHA is project 10000, so its deletions are not recorded while it is excluded. After
        // only that exclusion is removed, the next ALPHA deletion is recorded.
        delete("ALPHA-2");
        assertEquals(0, jira.bean(DeletedIssueService.class).getDeletedIssuesCount());

        assertEquals(202, rest.deleteProjectFromExceptions(10000).getStatus());
        assertEquals(1, ((List<ExcludedProjectInfo>) rest.getExcludedProjects().getEntity()).size());
        delete("ALPHA-3");
        assertEquals(1, jira.bean(DeletedIssueService.class).getDeletedIssuesCount());

        ExceptProjectService exceptProjectService = jira.bean(ExceptProjectService.class);
        // The service removes an exclusion by the entity ID found from the project id, which makes
        // BETA's project 10001 loggable again.
        assertTrue(!exceptProjectService.isLoggableProject(10001L));
        exceptProjectService.delete(exceptProjectService.findByProjectId(10001).getID());
        assertTrue(exceptProjectService.isLoggableProject(10001L));
    }
}
