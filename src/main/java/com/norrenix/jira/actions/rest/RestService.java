/*
 * Exposes JAX-RS endpoints under /deletedissues for searching deleted issues, exporting them to
 * CSV, restoring or removing them, reading their deleted comments, and managing a list of excluded
 * projects. A typical request goes through validateLicense, then a SecurityService check for admin
 * rights or rights on a project, then a delegated call to DeletedIssueService,
 * RestoreIssueService, ExceptProjectService or CSVExporter. Every endpoint except restoreIssue and
 * deleteIssue runs the license check, and exportBulkCsv runs no permission check. Exceptions are
 * turned into responses by RestExceptionHandler, and several success paths answer 202 Accepted
 * instead of 200.
 */
package com.norrenix.jira.actions.rest;

import com.norrenix.jira.ao.CommentAO;
import com.norrenix.jira.ao.DeletedIssueAO;
import com.norrenix.jira.dto.DeletedIssueInfo;
import com.norrenix.jira.dto.ExcludedProjectInfo;
import com.norrenix.jira.dto.IssueRestorationObjectDTO;
import com.norrenix.jira.dto.IssueRestorationResult;
import com.norrenix.jira.exceptions.ForbiddenException;
import com.norrenix.jira.exports.CSVExporter;
import com.norrenix.jira.handler.RestExceptionHandler;
import com.norrenix.jira.services.DeletedIssueService;
import com.norrenix.jira.services.ExceptProjectService;
import com.norrenix.jira.services.RestoreIssueService;
import com.norrenix.jira.services.SecurityService;
import com.norrenix.jira.vos.CommentVO;
import com.norrenix.jira.wdmi.license.LicenseService;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;
import jakarta.validation.ValidationException;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.norrenix.jira.utils.Constants.MAX_ISSUES;
import static com.norrenix.jira.utils.Constants.MIN_SIZE_LIST;

@Path("/deletedissues")
public class RestService {
    private final static Logger log = LoggerFactory.getLogger(RestService.class);
    private final DeletedIssueService deletedIssueService;
    private final LicenseService licenseService;
    private final CSVExporter csvExporter;
    private final SecurityService securityService;
    /**
     * Used only in getDeletedComments, to run stored comment text through the wiki renderer before
     * it is returned.
     */
    private final RendererManager rendererManager;
    private final ExceptProjectService exceptProjectService;

    private final RestoreIssueService restoreIssueService;

    @Inject
    public RestService(@JiraComponent DeletedIssueService deletedIssueService,
                       @JiraComponent LicenseService licenseService,
                       @JiraComponent CSVExporter csvExporter,
                       @JiraComponent SecurityService securityService,
                       @ComponentImport RendererManager rendererManager,
                       @JiraComponent ExceptProjectService exceptProjectService,
                       @JiraComponent RestoreIssueService restoreIssueService) {
        this.deletedIssueService = deletedIssueService;
        this.licenseService = licenseService;
        this.csvExporter = csvExporter;
        this.securityService = securityService;
        this.rendererManager = rendererManager;
        this.exceptProjectService = exceptProjectService;
        this.restoreIssueService = restoreIssueService;
    }

    /**
     * Returns the service's query result for the given project key, field list and page; page
     * defaults to 1 and fields to an empty string. The project key is also what the permission
     * check receives, so the caller needs admin rights or rights on that project.
     */
    @Path("/find")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDeletedIssues(@QueryParam("projectKey") String projectKey,
                                     @QueryParam("page") @DefaultValue("1") int page,
                                     @QueryParam("fields") @DefaultValue("") String fields) {
        try {
            validateLicense();
            securityService.checkIfUserHasAdminOrProjectPermissions(projectKey);
            return Response.status(Response.Status.OK).entity(deletedIssueService.findByQuery(projectKey, fields, page)).build();
        } catch (Exception e) {
            // The failure is logged before RestExceptionHandler turns the exception into the
            // response.
            log.error("Cannot retrieve deleted issues", e);
            return RestExceptionHandler.buildException(e);
        }
    }

    /**
     * Loads the deleted issues named by the ids and streams the file produced by CSVExporter as an
     * attachment that keeps the file's own name.
     */
    @Path("/csvExport")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response exportBulkCsv(@NotEmpty @QueryParam("ids") String issueIds) {
        try {
            validateLicense();
            // For example ids=10,11,12 gives the list ["10","11","12"]. An empty ids value gives a
            // one-element list holding "", which validate rejects.
            List<String> issueIdsList = Arrays.asList(issueIds.split(","));
            validate(issueIdsList);
            List<DeletedIssueAO> entities = deletedIssueService.findByIds(issueIdsList);
            File file = csvExporter.exportCSV(entities);
            return Response
                    .ok(file, MediaType.APPLICATION_OCTET_STREAM)
                    .header("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"")
                    .build();
        } catch (Exception e) {
            return RestExceptionHandler.buildException(e);
        }
    }

    /**
     * Accepts a list whose size is strictly above MIN_SIZE_LIST and strictly below MAX_ISSUES, and
     * throws ValidationException for any other size. Within that range, a list whose only entry is
     * empty is rejected as well.
     */
    private void validate(@NotNull List<String> issues) throws ValidationException {
        int issueListSize = issues.size();
        if (issueListSize > MIN_SIZE_LIST && issueListSize < MAX_ISSUES) {
            // findFirst is empty only for an empty list, which is the only case in which
            // orElseThrow fires.
            Optional<String> firstIssueOptional = issues.stream().findFirst();
            String firstIssue = firstIssueOptional.orElseThrow(() -> new ValidationException("No selected issue"));
            if (issueListSize == 1 && firstIssue.isEmpty()) {
                throw new ValidationException("No selected issue");
            }
        } else {
            throw new ValidationException("Number of selected issues has to be between 0 and 1000");
        }
    }

    @Path("/comments")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDeletedComments(@QueryParam("id") String issueKey) {
        try {
            validateLicense();
            securityService.checkIfUserHasAdminOrProjectPermissions(issueKey);
            CommentAO[] comments = deletedIssueService.findCommentsByIssueKey(issueKey);
            if (comments != null) {
                // SimpleDateFormat is not thread-safe, so a fresh instance is made per request
                // instead of being shared.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm");
                List<CommentVO> vos = Arrays.stream(comments)
                        .map(c -> CommentVO.builder()
                                .comment(rendererManager.getRenderedContent("atlassian-wiki-renderer", c.getComment(), null))
                                .author(c.getUser())
                                .date(simpleDateFormat.format(c.getDate()))
                                .build()).collect(Collectors.toList());
                // A non-null array, even an empty one, yields 202 with the rendered list; only a
                // null array gives 204 with no body.
                return Response.status(Response.Status.ACCEPTED).entity(vos).build();
            }
            return Response.status(Response.Status.NO_CONTENT).build();
        } catch (Exception e) {
            log.error("Cannot retrieve deleted comments", e);
            return RestExceptionHandler.buildException(e);
        }
    }

    @Path("/restore")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response restoreIssue(@QueryParam("issueId") int issueId) {
        // Runs no license check. The stored issue info is read first because the project key for
        // the permission check is derived from its issue key.
        try {
            DeletedIssueInfo deletedIssueInfo =
                    deletedIssueService.getDeletedIssueInfoById(issueId);
            // Takes the text before the first hyphen of the issue key, so ABC-123 gives ABC.
            String projectKey = deletedIssueInfo.getIssueKey().split("-")[0];
            securityService.checkIfUserHasAdminOrProjectPermissions(projectKey);
            IssueRestorationObjectDTO issueRestorationObjectDTO =
                    restoreIssueService.restoreAndObtainNewIssue(deletedIssueInfo, projectKey);

            // The 201 body carries the key of the newly created issue together with the error
            // collection reported by the restoration.
            IssueRestorationResult issueRestorationResult = IssueRestorationResult.builder()
                    .errors(issueRestorationObjectDTO.getErrorCollection())
                    .issueKey(issueRestorationObjectDTO.getIssue().getKey())
                    .build();

            return Response.status(Response.Status.CREATED).entity(issueRestorationResult).build();
        } catch (Exception e) {
            return RestExceptionHandler.buildException(e);
        }
    }

    @Path("/{id}")
    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteIssue(@PathParam("id") long id) {
        try {
            // Permission is checked against the key of the stored record, so the record is read
            // before deleteIssue removes it; no license check is made.
            securityService.checkIfUserHasAdminOrProjectPermissions(deletedIssueService.findById(id).getKey());
            deletedIssueService.deleteIssue(id);
            return Response.status(Response.Status.ACCEPTED).build();
        } catch (Exception e) {
            return RestExceptionHandler.buildException(e);
        }
    }

    @Path("/findExcludedProjects")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getExcludedProjects() {
        // Admin only; lists every excluded project and answers 202 with the list.
        try {
            validateLicense();
            securityService.checkIfUserHasAdminPermissions();
            List<ExcludedProjectInfo> excludedProjectInfoList = exceptProjectService.getAllExcludedProjects();
            return Response.status(Response.Status.ACCEPTED).entity(excludedProjectInfoList).build();
        } catch (Exception e) {
            return RestExceptionHandler.buildException(e);
        }
    }

    @Path("/addExcludedProjects")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addProjectToExceptions(@QueryParam("ids") String ids) {
        try {
            validateLicense();
            securityService.checkIfUserHasAdminPermissions();
            // The ids string is passed unparsed, so ExceptProjectService decides its format.
            exceptProjectService.addProjectException(ids);
            return Response.status(Response.Status.ACCEPTED).build();
        } catch (Exception e) {
            return RestExceptionHandler.buildException(e);
        }
    }

    @Path("/deleteExcludedProjects")
    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteProjectFromExceptions(@QueryParam("id") long id) {
        try {
            validateLicense();
            securityService.checkIfUserHasAdminPermissions();
            // Admin only; removes the exclusion for the single project id given.
            exceptProjectService.deleteByProjectId(id);
            return Response.status(Response.Status.ACCEPTED).build();
        } catch (Exception e) {
            return RestExceptionHandler.buildException(e);
        }
    }

    /**
     * Throws ForbiddenException when the add-on is unlicensed, stopping the endpoint before any
     * service call.
     */
    private void validateLicense() throws ForbiddenException {
        if (!licenseService.isAddonLicensed()) {
            throw new ForbiddenException("License is not valid");
        }
    }
}
