/*
 * Records a snapshot of each Jira issue just before it is deleted, driven by the pre-delete event.
 * The bean registers itself with the event publisher once its properties are set and unregisters
 * on destroy, so events only arrive between those two calls. Each event is first gated on the
 * add-on licence, on whether the issue's project is loggable, and on a ten-record cap under an
 * evaluation licence. It then copies the fields the stored configuration enables into a record and
 * hands that record, and optionally the issue's comments, to the deleted-issue service; any
 * exception in that step is caught and logged.
 */
package com.norrenix.jira.listeners;

import com.norrenix.jira.dto.ConfigurationItem;
import com.norrenix.jira.dto.DeletedIssueInfo;
import com.norrenix.jira.exports.CSVExporter;
import com.norrenix.jira.services.ConfigurationService;
import com.norrenix.jira.services.DeletedIssueService;
import com.norrenix.jira.wdmi.license.LicenseService;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssuePreDeleteEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class IssueDeletionListener implements DisposableBean, InitializingBean {

    /**
     * Compared with the type of the event's spanning operation to mark records deleted as part of
     * a bulk operation.
     */
    private static final String BULK_DELETE = "BULK_DELETE";
    private static final Logger log = LoggerFactory.getLogger(IssueDeletionListener.class);
    private final EventPublisher eventPublisher;

    private final DeletedIssueService deletedIssueService;
    private final CSVExporter csvExporter;
    private final LicenseService licenseService;
    private final ConfigurationService configurationService;
    private final CommentManager commentManager;

    @Inject
    public IssueDeletionListener(
            @JiraImport EventPublisher eventPublisher,
            @JiraComponent CSVExporter csvExporter,
            @JiraComponent LicenseService licenseService,
            @JiraComponent ConfigurationService configurationService,
            @JiraImport CommentManager commentManager,
            @JiraComponent DeletedIssueService deletedIssueService) {
        this.eventPublisher = eventPublisher;
        this.deletedIssueService = deletedIssueService;
        this.csvExporter = csvExporter;
        this.licenseService = licenseService;
        this.configurationService = configurationService;
        this.commentManager = commentManager;
    }

    @EventListener
    public void onAsyncIssueDeleteEvent(IssuePreDeleteEvent issueEvent) {
        boolean isNotLicensedOrProjectIsNotLoggable = !licenseService.isAddonLicensed() || !configurationService.isLoggableProject(issueEvent.getIssue().getProjectId());
        // The count covers every stored record across all projects, so with an evaluation licence
        // recording stops once ten or more records exist.
        boolean isEvaluationAndHasMoreThan10Issues = licenseService.isEvaluationLicense() && deletedIssueService.getDeletedIssuesCount() >= 10;
        if (isNotLicensedOrProjectIsNotLoggable || isEvaluationAndHasMoreThan10Issues) {
            return;
        }
        try {
            Issue issue = issueEvent.getIssue();
            ConfigurationItem configItem = configurationService.getWDMIConfiguration();
            // The deletion date and the milliseconds value come from two separate Date instances;
            // the service derives the stored milliseconds column from the deletion date instead.
            DeletedIssueInfo.DeletedIssueInfoBuilder deletedIssueInfoBuilder = DeletedIssueInfo
                    .builder()
                    .issueKey(issue.getKey())
                    .issueUsername(issueEvent.getUser().getUsername())
                    .issueDeletionDate(new Date())
                    .dateDelMiliseconds(new Date().getTime())
                    .issueSummary(issue.getSummary())
                    .issueId(issue.getId())
                    .issueType(issue.getIssueTypeId())
                    .issueDescription(getValueIfConfigured(configItem.isSaveDesc(), issue.getDescription()))
                    .issueResolution(getValueIfConfigured(configItem.isSaveResolution(), issue.getResolution()))
                    .issueStatus(getValueIfConfigured(configItem.isSaveStatus(), issue.getStatus().getName()))
                    .issueReporter(getValueIfConfigured(configItem.isSaveReporter(), issue.getReporter()))
                    .issueAssignee(getValueIfConfigured(configItem.isSaveAssignee(), issue.getAssignee()));
            // getCSV returns null on any export failure, so a failed export still lets the record
            // be saved without CSV.
            if (configItem.isSaveCsv()) {
                deletedIssueInfoBuilder.issueCsv(getCSV(issue));
            }
            // The bulk flag is only set when the event carries a spanning operation; otherwise the
            // builder's default stays in place.
            issueEvent.getSpanningOperation().ifPresent(operation -> deletedIssueInfoBuilder.issueBulk(BULK_DELETE.equals(operation.getType())));
            DeletedIssueInfo deletedIssueInfo = deletedIssueInfoBuilder.build();
            // If create fails it logs and returns null, but the comments below are still logged
            // against the same key and id.
            deletedIssueService.create(deletedIssueInfo);
            if (configurationService.getWDMIConfiguration().isSaveComments()) {
                List<Comment> comments = configurationService.getWDMIConfiguration().isSaveComments() ? commentManager.getComments(issueEvent.getIssue()) : new ArrayList<>();
                deletedIssueService.logComments(comments, deletedIssueInfo);
            }
        } catch (Exception e) {
            // Exceptions stop at this catch after being logged with the issue.
            log.error("Error logging deleted issue '{}'", issueEvent.getIssue(), e);
        }
    }

    /**
     * Wraps the CSV export so its failures turn into a null value instead of aborting the whole
     * record.
     */
    private String getCSV(Issue issue) {
        try {
            return csvExporter.getCSV(issue);
        } catch (Exception e) {
            log.error("Error obtaining csv for deleted issue", e);
        }
        return null;
    }

    /**
     * Yields the username only when the field is enabled and a user is set, for example an
     * unassigned issue gives null.
     */
    private String getValueIfConfigured(boolean configured, ApplicationUser applicationUser) {
        if (configured && applicationUser != null) {
            return applicationUser.getUsername();
        }
        return null;
    }

    /**
     * Yields the resolution name only when enabled and the issue is resolved; otherwise null.
     */
    private String getValueIfConfigured(boolean configured, Resolution resolution) {
        if (configured && resolution != null) {
            return resolution.getName();
        }
        return null;
    }

    /**
     * Passes the raw value through when enabled, including null, and null otherwise.
     */
    private String getValueIfConfigured(boolean configured, String value) {
        if (configured) {
            return value;
        }
        return null;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Registration is needed for the @EventListener method to receive events.
        eventPublisher.register(this);
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }
}
