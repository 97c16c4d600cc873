/*
 * Serves a JAX-RS GET endpoint at /audit that returns one page of audit log entries as JSON. Each
 * request checks the add-on license, then checks that the caller is an administrator. Only after
 * both checks pass is a PaginationResponseDTO filled with the requested page number and size and
 * passed to DeletedLogService, whose result becomes the response body. Any exception becomes a 500
 * response whose body is the exception message.
 */
package com.norrenix.jira.actions.rest;

import com.norrenix.jira.dto.LogItemDTO;
import com.norrenix.jira.dto.PaginationResponseDTO;
import com.norrenix.jira.exceptions.ForbiddenException;
import com.norrenix.jira.services.DeletedLogService;
import com.norrenix.jira.services.SecurityService;
import com.norrenix.jira.wdmi.license.LicenseService;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/audit")
public class AuditRestService {
    private final DeletedLogService deletedLogService;
    private final LicenseService licenseService;
    private final SecurityService securityService;

    @Inject
    public AuditRestService(@JiraComponent DeletedLogService deletedLogService,
                            LicenseService licenseService,
                            @JiraComponent SecurityService securityService) {
        this.deletedLogService = deletedLogService;
        this.licenseService = licenseService;
        this.securityService = securityService;
    }

    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAuditLogs(@DefaultValue("0") @QueryParam("page") int page,
                                 @DefaultValue("25") @QueryParam("pageSize") int pageSize) {
        try {
            // The license check runs before the permission check, so an unlicensed instance fails
            // with the license message whoever the caller is.
            validateLicense();
            securityService.checkIfUserHasAdminPermissions();

            // Page defaults to 0 and pageSize to 25 when the query parameters are absent; no range
            // check is done here, so the values reach the service as given.
            PaginationResponseDTO<LogItemDTO> paginationResponseDTO = new PaginationResponseDTO<>();
            paginationResponseDTO.setPageNumber(page);
            paginationResponseDTO.setPageSize(pageSize);
            return Response.status(Response.Status.OK).entity(deletedLogService.getPagedAuditLogs(paginationResponseDTO)).build();
        } catch (Exception e) {
            // The ForbiddenException from either check is caught here too, so a license or
            // permission failure also ends up as a 500 with its message as the body.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    /**
     * Throws ForbiddenException when the license service reports the add-on as unlicensed, which
     * stops the request before any log data is read.
     */
    private void validateLicense() throws ForbiddenException {
        if (!licenseService.isAddonLicensed()) {
            throw new ForbiddenException("License is not valid");
        }
    }
}
