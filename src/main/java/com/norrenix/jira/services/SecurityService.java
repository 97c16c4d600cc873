/*
 * Guards actions by throwing ForbiddenException unless the current Jira user meets the needed
 * permissions, so callers proceed only when no exception is thrown. The project-aware check
 * requires a licensed add-on and a logged-in user, then accepts either global admin permission or
 * project administration on a project resolved from the given key. The admin-only check looks at
 * the logged-in user and the global administer permission alone.
 */
package com.norrenix.jira.services;

import com.norrenix.jira.exceptions.ForbiddenException;
import com.norrenix.jira.wdmi.license.LicenseService;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import jakarta.inject.Inject;

import java.util.Optional;

@JiraComponent
public class SecurityService {
    private final LicenseService licenseService;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final GlobalPermissionManager globalPermissionManager;
    private final PermissionManager permissionManager;
    private final ProjectManager projectManager;

    @Inject
    public SecurityService(@JiraComponent LicenseService licenseService,
                           @JiraImport JiraAuthenticationContext jiraAuthenticationContext,
                           @JiraImport GlobalPermissionManager globalPermissionManager,
                           @JiraImport PermissionManager permissionManager,
                           @JiraImport ProjectManager projectManager) {

        this.licenseService = licenseService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.globalPermissionManager = globalPermissionManager;
        this.permissionManager = permissionManager;
        this.projectManager = projectManager;
    }

    public void checkIfUserHasAdminOrProjectPermissions(String issueOrProjectKey) throws ForbiddenException {
        // The license is checked first, so an unlicensed add-on is rejected before the user is
        // even looked at.
        if (!licenseService.isAddonLicensed()) {
            throw new ForbiddenException("Wrong product license");
        }
        ApplicationUser loggedInUser = jiraAuthenticationContext.getLoggedInUser();
        if (loggedInUser == null) {
            throw new ForbiddenException("User must be logged in");
        }
        // The text before the first hyphen is taken as the project key, so "ABC-123" and "ABC"
        // both look up project ABC, ignoring case. A null key, or a lookup that returns null,
        // leaves the Optional empty.
        Optional<Project> projectOptional = Optional.ofNullable(issueOrProjectKey).map(key -> this.projectManager.getProjectByCurrentKeyIgnoreCase(key.split("-")[0]));

        boolean hasPermissionAdmin = globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, loggedInUser);
        boolean hasPermissionSystemAdmin = globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, loggedInUser);
        // Holding either global permission is enough, and the project is then never consulted.
        if (!hasPermissionAdmin && !hasPermissionSystemAdmin) {
            // With no global admin right, an empty Optional (null key or unknown project) is
            // rejected here, before any project permission check.
            Project project = projectOptional.orElseThrow(() ->
                    new ForbiddenException(
                            "Either 'Jira Administrators' or 'Jira system administrators' global permission are required to perform this action"
                    )
            );

            // Project administration is tested only against the one project resolved from the key.
            boolean hasPermissionProjectAdmin = permissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, loggedInUser);
            if (!hasPermissionProjectAdmin) {
                throw new ForbiddenException("Either 'Jira Administrators', " +
                        "'Jira System Administrators' global permissions, " +
                        "or 'Administer projects' permission are required to perform this action");
            }
        }

    }

    public void checkIfUserHasAdminPermissions() throws ForbiddenException {
        ApplicationUser loggedInUser = jiraAuthenticationContext.getLoggedInUser();
        // Only the global administer permission is tested here, not system admin, and no license
        // check runs first.
        if (loggedInUser == null || !globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, loggedInUser)) {
            throw new ForbiddenException("User does not have admin permissions");
        }
    }

}
