/*
 * Drives the purge audit endpoint through its licence check, its administrator check and
 * zero-based paging over three log entries written at 1000, 2000 and 3000 ms.
 */
package com.norrenix.jira.actions.rest;

import com.norrenix.jira.StandInJiraTest;
import com.norrenix.jira.dto.LogItemDTO;
import com.norrenix.jira.dto.PaginationResponseDTO;
import com.norrenix.jira.services.DeletedLogService;
import jakarta.ws.rs.core.Response;
import org.junit.jupiter.api.Test;

import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AuditRestServiceTest extends StandInJiraTest {

    @Test
    @SuppressWarnings("unchecked")
    void pagesThePurgeAuditLogNewestFirstOnlyForAdministratorsWithALicence() {
        AuditRestService audit = jira.bean(AuditRestService.class);
        DeletedLogService log = jira.bean(DeletedLogService.class);
        log.create("alice", new Date(1000), 1L);
        log.create("bob", new Date(2000), 200L);
        log.create("gone", new Date(3000), 3L);
        // No licence is installed yet and nobody is logged in, and the licence message is what
        // comes back, with status 500.
        Response unlicensed = audit.getAuditLogs(0, 25);
        assertEquals(500, unlicensed.getStatus());
        assertEquals("License is not valid", unlicensed.getEntity());

        license(false, null);
        login("alice");
        assertEquals("User does not have admin permissions", audit.getAuditLogs(0, 25).getEntity());
        login("admin");
        // Page 0 of size 2 over 3 entries gives totalPages 2. Newest first, it holds gone (3000)
        // and then bob (2000), whose entry carries 200 deleted records.
        PaginationResponseDTO<LogItemDTO> first = (PaginationResponseDTO<LogItemDTO>) audit.getAuditLogs(0, 2).getEntity();
        assertEquals(3, first.getTotalElements());
        assertEquals(2, first.getTotalPages());
        assertEquals(2, first.getPageSize());
        assertEquals("http://127.0.0.1:2990/jira/images/avatars/default.png", first.getPageElements().get(0).getAvatar());
        assertEquals(200L, first.getPageElements().get(1).getNumDeleted());
        // Page index 1 holds the last and oldest entry. The user gone got the default avatar
        // above, while alice gets a per-user avatar URL.
        PaginationResponseDTO<LogItemDTO> second = (PaginationResponseDTO<LogItemDTO>) audit.getAuditLogs(1, 2).getEntity();
        assertEquals(1, second.getPageNumber());
        assertEquals("alice", second.getPageElements().get(0).getUserName());
        assertEquals("http://127.0.0.1:2990/jira/secure/useravatar?ownerId=alice", second.getPageElements().get(0).getAvatar());
    }
}
