/*
 * Checks the order of refusals in checkIfUserHasAdminOrProjectPermissions: the licence comes
 * first, then a logged-in user, then Jira administration or administration of the project named by
 * the key.
 */
package com.norrenix.jira.services;

import com.norrenix.jira.StandInJiraTest;
import com.norrenix.jira.exceptions.ForbiddenException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SecurityServiceTest extends StandInJiraTest {
    private final SecurityService security = jira.bean(SecurityService.class);

    private String refusal(String key) {
        return assertThrows(ForbiddenException.class, () -> security.checkIfUserHasAdminOrProjectPermissions(key)).getMessage();
    }

    @Test
    void needsALicenceAUserAndJiraOrProjectAdministration() {
        login("admin");
        // Even admin is refused while no licence is installed.
        assertEquals("Wrong product license", refusal("ALPHA"));

        license(false, null);
        login(null);
        assertEquals("User must be logged in", refusal("ALPHA-1"));

        login("admin");
        // A Jira administrator passes for any key, including GONE-1, whose project does not exist.
        assertDoesNotThrow(() -> security.checkIfUserHasAdminOrProjectPermissions("GONE-1"));
        login("alice");
        // alice passes through ALPHA's project administration, and the case of the key does not
        // matter.
        assertDoesNotThrow(() -> security.checkIfUserHasAdminOrProjectPermissions("alpha-12"));
        assertEquals("Either 'Jira Administrators', 'Jira System Administrators' global permissions, "
                + "or 'Administer projects' permission are required to perform this action", refusal("BETA-1"));
        // For GONE-1 there is no project to administer, so the refusal names only the global
        // permissions.
        assertEquals("Either 'Jira Administrators' or 'Jira system administrators' global permission are required to perform this action",
                refusal("GONE-1"));
        assertThrows(ForbiddenException.class, security::checkIfUserHasAdminPermissions);
    }
}
