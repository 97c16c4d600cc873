/*
 * Rebuilds a deleted Jira issue in a chosen project from the data stored when it was deleted.
 * restoreAndObtainNewIssue loads the stored record and turns its CSV-style columns into a map from
 * field id to value arrays, covering native fields, custom fields and an optional parent id. It
 * validates that map with retries that drop rejected fields, creates the issue, links it under its
 * parent when it was a sub-task, and reapplies the same input as an update. It then writes the new
 * key back to the stored record and adds issue links, labels, worklogs and stored comments.
 * Failures that do not stop the restore go into the shared errorCollection map, which is reset at
 * the start of each restore and returned with the new issue.
 */
package com.norrenix.jira.services;

import com.norrenix.jira.ao.CommentAO;
import com.norrenix.jira.ao.DeletedIssueAO;
import com.norrenix.jira.dto.DeletedIssueInfo;
import com.norrenix.jira.dto.IssueRestorationObjectDTO;
import com.norrenix.jira.dto.IssueValidationDTO;
import com.norrenix.jira.exports.CSVExporter;
import com.norrenix.jira.retry.Retriable;
import com.norrenix.jira.retry.RetryExecutor;
import com.norrenix.jira.utils.Constants;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.greenhopper.service.sprint.SprintService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.search.SearchContextFactory;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogImpl;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import jakarta.inject.Inject;
import jakarta.validation.ValidationException;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.ActiveObjectsException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
public class RestoreIssueService {
    /**
     * Module keys of custom field types, compared in getCFParsedValueForMap with each field's type
     * descriptor key to choose how its stored text is converted.
     */
    private static final String FLOAT = "float";
    private static final String LABELS = "labels";
    private static final String MULTIGROUPPICKER = "multigrouppicker";
    private static final String MULTIUSERPICKER = "multiuserpicker";
    private static final String MULTIVERSION = "multiversion";
    /**
     * Regex for a literal pipe, because String.split takes a pattern: "1.0|2.0" splits into "1.0"
     * and "2.0", and a header such as "customfield_10010|Points" keeps "customfield_10010" as its
     * key.
     */
    private static final String SEPARATOR = "\\|";
    /**
     * Keys starting with this prefix are treated as custom fields, both when the field map is
     * built and when empty values are stripped before validation.
     */
    private static final String CF_PREFIX = "customfield_";
    /**
     * These native field names are used both to read columns from the parsed data and as keys in
     * the map handed to IssueService.
     */
    private static final String COMPONENTS = "components";
    private static final String VERSIONS = "versions";
    private static final String FIXVERSIONS = "fixVersions";
    private static final String RESOLUTION = "resolution";
    private static final String PRIORITY = "priority";
    private static final String DUEDATE = "duedate";
    private static final String SELECT = "select";
    private static final String MULTISELECT = "multiselect";
    private static final String MULTICHECKBOXES = "multicheckboxes";
    private static final String RADIOBUTTONS = "radiobuttons";
    private static final String CASCADINGSELECT = "cascadingselect";
    /**
     * Link columns are found by a contains check against these two texts. The part of the key
     * before the first colon is taken as the link type name.
     */
    private static final String ISSUELINKS_INWARD_KEY = "admin.issue.export.field.name.inward.link";
    private static final String ISSUELINKS_OUTWARD_KEY = "admin.issue.export.field.name.outward.link";
    /**
     * A link is inward when the text after the first colon contains this word. The outward key
     * text does not contain it, so those columns become outward links.
     */
    private static final String INWARD = "inward";
    private static final String LINK_ID_SEPARATOR = ":";
    private static final String GH_SPRINT = "gh-sprint";
    private static final String INSIGHT_OBJECT_FIELD = "rlabs-customfield-default-object";
    private static final String WORKLOG = "worklog";
    private static final String CF_STORY_POINTS = "jpo-custom-field-original-story-points";
    private static final String VERSION = "version";
    private static final String ISSUELINKS = "issuelinks";
    private static final String ISSUELINK = "issuelink";
    private static final String COMMENTS = "comments";
    public static final String UNDERSCORE = "_";
    public static final String CUSTOM_FIELDS = "customFields";
    /**
     * Passed to RetryExecutor as the attempt limit for create validation.
     */
    public static final int MAX_ATTEMPTS = 3;
    /**
     * Maps an error group (such as "worklog" or "Create result") to a map from error name to
     * message. It is replaced at the start of each restore, filled by the helpers below, and
     * returned in the result DTO.
     */
    protected Map<String, Map<String, String>> errorCollection;
    /**
     * Passed to WorklogManager.create as the new remaining estimate.
     */
    private static final long ZERO = 0L;
    private static final Logger logger = LoggerFactory.getLogger(RestoreIssueService.class);
    private final IssueService issueService;
    private final UserManager userManager;
    private final ProjectManager projectManager;
    private final CommentManager commentManager;
    private final CSVExporter csvExporter;
    private final CustomFieldManager customFieldManager;
    private final OptionsManager optionsManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final ActiveObjects activeObjects;
    private final DeletedIssueService deletedIssueService;
    private final ProjectComponentManager projectComponentManager;
    private final LabelManager labelManager;
    private final ResolutionManager resolutionManager;
    private final PriorityManager priorityManager;
    private final IssueManager issueManager;
    private final IssueLinkManager issueLinkManager;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final SearchContextFactory searchContextFactory;
    private final WorklogManager worklogManager;
    private final SprintService sprintService;
    private final VersionManager versionManager;

    private final SubTaskManager subTaskManager;


    /**
     * Only stores the injected collaborators; no lookups or work happen at construction.
     */
    @Inject
    public RestoreIssueService(@JiraImport IssueService issueService,
                               @JiraImport UserManager userManager,
                               @JiraImport ProjectManager projectManager,
                               @JiraImport CommentManager commentManager,
                               @JiraImport CustomFieldManager customFieldManager,
                               @JiraImport OptionsManager optionsManager,
                               @JiraImport ProjectComponentManager projectComponentManager,
                               @JiraImport ResolutionManager resolutionManager,
                               @JiraImport PriorityManager priorityManager,
                               @JiraImport IssueManager issueManager,
                               @JiraImport LabelManager labelManager,
                               @JiraImport IssueLinkManager issueLinkManager,
                               @JiraImport IssueLinkTypeManager issueLinkTypeManager,
                               @ComponentImport ActiveObjects activeObjects,
                               @JiraImport JiraAuthenticationContext jiraAuthenticationContext,
                               DeletedIssueService deletedIssueService,
                               CSVExporter csvExporter,
                               @JiraImport SearchContextFactory searchContextFactory,
                               @JiraImport WorklogManager worklogManager,
                               @JiraImport SprintService sprintService,
                               @JiraImport VersionManager versionManager, 
                               @JiraImport SubTaskManager subTaskManager) {
        this.issueService = issueService;
        this.userManager = userManager;
        this.projectManager = projectManager;
        this.commentManager = commentManager;
        this.customFieldManager = customFieldManager;
        this.optionsManager = optionsManager;
        this.projectComponentManager = projectComponentManager;
        this.resolutionManager = resolutionManager;
        this.issueManager = issueManager;
        this.activeObjects = activeObjects;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.deletedIssueService = deletedIssueService;
        this.csvExporter = csvExporter;
        this.priorityManager = priorityManager;
        this.labelManager = labelManager;
        this.issueLinkManager = issueLinkManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.searchContextFactory = searchContextFactory;
        this.worklogManager = worklogManager;
        this.sprintService = sprintService;
        this.versionManager = versionManager;
        this.subTaskManager = subTaskManager;
    }

    /**
     * Runs one full restore into the project whose key is given. Missing project or stored record
     * and a final validation failure throw before any issue exists. Later problems are collected
     * in errorCollection and returned alongside the created issue.
     */
    public IssueRestorationObjectDTO restoreAndObtainNewIssue(DeletedIssueInfo deletedIssueInfo, String projectKey) throws CreateException {
        // Reset per call because every helper below appends to this shared field.
        errorCollection = new HashMap<>();
        // Case-insensitive key lookup. An unknown key throws here, before any data is read or
        // changed.
        Project project = Optional.ofNullable(projectManager.getProjectByCurrentKeyIgnoreCase(projectKey))
                .orElseThrow(() -> new ValidationException("Issue cannot be restored to a non-existent project '" + projectKey + "'"));
        // Looked up by the deleted issue's id; no record means the restore cannot proceed.
        DeletedIssueAO deletedIssueAO = Optional.ofNullable(deletedIssueService.findById(deletedIssueInfo.getIssueId()))
                .orElseThrow(() -> new ActiveObjectsException("Could not find DeletedIssueAO for issue '" + deletedIssueInfo.getIssueKey() + "'"));
        Map<String, String> issueCSVData = csvExporter.obtainMappedDataToRestore(deletedIssueAO);
        // Keeps only the part of each header before the first pipe. Two headers with the same
        // prefix would make Collectors.toMap throw IllegalStateException.
        Map<String, String> parsedCSVData = issueCSVData.entrySet()
                .stream()
                .collect(Collectors.toMap(key -> key.getKey().split(SEPARATOR)[0], key -> issueCSVData.get(key.getKey())));
        // Sub-task handling depends only on whether a parentId column exists.
        boolean isSubtask = Optional.ofNullable(parsedCSVData.get("parentId")).isPresent();
        // Merges native, custom and parent entries into one map. Their keys come from fixed names,
        // the customfield_ prefix and "parentId", so the groups do not overlap.
        Map<String, String[]> issueFields = Stream.of(getNativeFieldsForIssueMap(parsedCSVData, project),
                        getCustomFieldsForIssueMap(parsedCSVData), getParentIdIfIssueIsSubtask(parsedCSVData.get("parentId")))
                .flatMap(map -> map.entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        ApplicationUser currentUser = jiraAuthenticationContext.getLoggedInUser();
        // May remove rejected custom fields from issueFields while retrying, so the created issue
        // can lack some stored values.
        IssueValidationDTO issueValidationDTO = tryValidation(deletedIssueInfo, project,
                parsedCSVData, isSubtask, issueFields, currentUser);
        // Still invalid after the retries: the errors are recorded and thrown, and no issue is
        // created.
        if (!issueValidationDTO.getIssueResult().isValid()) {
            errorCollection.put("Create result", issueValidationDTO.getIssueResult().getErrorCollection().getErrors());
            throw new ValidationException("Error validating issue fields: "  + errorCollection);
        }
        // Creates the issue from the validated result, including any fields stripped during
        // retries.
        MutableIssue issue = issueService.create(currentUser, issueValidationDTO.getIssueResult()).getIssue();
        // The parentId text is parsed as a Long here, after the issue already exists. Non-numeric
        // text throws NumberFormatException at this point.
        if (isSubtask) {
            Long parentId = Long.valueOf(parsedCSVData.get("parentId"));
            MutableIssue parentIssue = issueManager.getIssueObject(parentId);
            subTaskManager.createSubTaskIssueLink(parentIssue, issue, currentUser);
        }
        // Second pass with the same input parameters, now validated as an update of the new issue.
        // A failure is only recorded, and the created issue is kept.
        IssueService.UpdateValidationResult updateResult = issueService.validateUpdate(currentUser, issue.getId(), issueValidationDTO.getIssueInputParameters());
        if (!updateResult.isValid()) {
            errorCollection.put("Update result", updateResult.getErrorCollection().getErrors());
        } else {
            // Applied without dispatching events or sending mail.
            issueService.update(currentUser, updateResult, EventDispatchOption.DO_NOT_DISPATCH, false);
        }
        // Saved before the secondary data is added, so the record points at the new key even if
        // those steps record errors.
        deletedIssueAO.setRestoreTo(issue.getKey());
        deletedIssueAO.save();
        // Links, labels, worklogs and comments follow. Errors their helpers catch are added to
        // errorCollection instead of being thrown.
        addIssueLinksToNewIssue(issue, parsedCSVData, currentUser);
        addLabelsForIssue(currentUser, issue.getId(), parsedCSVData.get(LABELS));
        addWorklogsForIssue(issue, parsedCSVData.get(WORKLOG));
        addNewIssueComments(issue, deletedIssueInfo.getIssueId());
        return IssueRestorationObjectDTO.builder()
                .errorCollection(errorCollection)
                .issue(issue)
                .build();
    }

    /**
     * Builds IssueInputParameters and a create validation result, retrying with a smaller field
     * set when Jira rejects specific fields. Both values are read from AtomicReferences after the
     * executor returns.
     */
    private IssueValidationDTO tryValidation(DeletedIssueInfo deletedIssueInfo, Project project, Map<String, String> parsedCSVData, boolean isSubtask, Map<String, String[]> issueFields, ApplicationUser currentUser) {
        // The holders let the lambda, which can only capture effectively final variables, hand its
        // last values back to this method.
        AtomicReference<IssueInputParameters> issueInputParameters = new AtomicReference<>();
        AtomicReference<IssueService.CreateValidationResult> result = new AtomicReference<>();
        // Drops custom fields whose first value is an empty string before any attempt. This
        // mutates the caller's map, which is the same map later attempts rebuild from.
        issueFields.entrySet().removeIf(entry ->
                entry.getKey().startsWith(CF_PREFIX) &&
                        entry.getValue().length > 0 &&
                        entry.getValue()[0].equals(""));

        // Each attempt rebuilds the input parameters from the current issueFields, so fields
        // removed by an earlier attempt are absent.
        Retriable retriable = () -> {
            logger.info("[WDMI] Validating issue restoration for deleted issue '{}' with user '{}" ,  deletedIssueInfo.getIssueKey(), currentUser != null ? currentUser.getUsername() : "null");
            logger.info("[WDMI] Issue fields to validate: {}", issueFields);
            issueInputParameters.set(createIssueInputParameters(deletedIssueInfo, project, issueFields));
            // Exceptions thrown by validation are logged and not rethrown, so the check below
            // reads whatever result currently holds.
            try {
                if (isSubtask) {
                Long parentId = Long.valueOf(parsedCSVData.get("parentId"));
                result.set(issueService.validateSubTaskCreate(currentUser, parentId, issueInputParameters.get()));
            } else {
                result.set(issueService.validateCreate(currentUser, issueInputParameters.get()));
            }
            } catch (Exception ex) {
                logger.error("[WDMI] ¡ERROR CRÍTICO EN VALIDATE! Tipo de error: {}", ex.getClass().getName());
                logger.error("[WDMI] Mensaje: {}", ex.getMessage());
                logger.error("[WDMI] StackTrace completo: ", ex);
            }

            // Error keys are field ids, so removing each one lets the next attempt validate
            // without it. Errors {customfield_10020: msg} leave the next attempt without
            // customfield_10020. Keys not present in the map are no-op removals.
            if (!result.get().isValid()) {
                ErrorCollection resultErrorCollection = result.get().getErrorCollection();
                logger.error("[WDMI] Validation errors: {}", resultErrorCollection.getErrors());
                for (String failedCF : resultErrorCollection.getErrors().keySet()) {
                    logger.info("[WDMI] Removing failed custom field '{}' from issue fields and retrying validation", failedCF);
                    issueFields.remove(failedCF);
                }
                // Throwing marks the attempt as failed to RetryExecutor.
                throw new ValidationException("Result is not valid");
            }
        };
        // Runs the attempts through RetryExecutor with MAX_ATTEMPTS. The DTO carries the
        // parameters and result from the last attempt that ran.
        RetryExecutor retryExecutor = new RetryExecutor(MAX_ATTEMPTS);
        retryExecutor.execute(retriable);
        return IssueValidationDTO.builder()
                .issueInputParameters(issueInputParameters.get())
                .issueResult(result.get())
                .build();
    }

    /**
     * Returns a one-entry map under "parentId" when a value is given, otherwise an empty map, so
     * the merge in restoreAndObtainNewIssue can always include it.
     */
    protected Map<String, String[]> getParentIdIfIssueIsSubtask(String parentIdValue) {
        Map<String, String[]> parentIdMap = new HashMap<>();
        Optional.ofNullable(parentIdValue).ifPresent(parentId -> parentIdMap.put("parentId", new String[]{parentId}));
        return parentIdMap;
    }

    /**
     * Starts from the field map, then sets reporter and assignee by username only when a user with
     * that name exists; otherwise they are left unset. Project, summary, issue type and
     * description come from the arguments rather than from the map.
     */
    protected IssueInputParameters createIssueInputParameters(DeletedIssueInfo deletedIssueInfo, Project project, Map<String, String[]> issueFields) {
        IssueInputParameters issueInputParameters = issueService.newIssueInputParameters(issueFields);
        Optional.ofNullable(userManager.getUserByName(deletedIssueInfo.getIssueReporter())).ifPresent(user -> issueInputParameters.setReporterId(user.getUsername()));
        Optional.ofNullable(userManager.getUserByName(deletedIssueInfo.getIssueAssignee())).ifPresent(user -> issueInputParameters.setAssigneeId(user.getUsername()));
        // Copied so that marking the fixed fields as provided does not add keys to issueFields. It
        // tells Jira which fields this input supplies.
        Set<String> providedFields = new HashSet<>(issueFields.keySet());
        providedFields.add("project");
        providedFields.add("summary");
        providedFields.add("issuetype");
        providedFields.add("description");
        providedFields.add("reporter");
        providedFields.add("assignee");
        issueInputParameters.setProjectId(project.getId())
                .setSummary(deletedIssueInfo.getIssueSummary())
                .setIssueTypeId(deletedIssueInfo.getIssueType())
                .setDescription(deletedIssueInfo.getIssueDescription())
                .setProvidedFields(providedFields);
        return issueInputParameters;
    }

    /**
     * Splits the worklog column on pipes; each entry is read as semicolon-separated comment, date,
     * author name and time spent. Each entry succeeds or fails on its own. A failure is stored
     * under "worklog" keyed by the new issue id, and the remaining entries are still processed.
     */
    protected void addWorklogsForIssue(MutableIssue issue, String worklogs) {
        Optional.ofNullable(worklogs).ifPresent(worklogValue -> {
            if (!worklogValue.isEmpty()) {
                String[] worklogValues = worklogValue.split(SEPARATOR);
                for (String worklog : worklogValues) {
                    try {
                        // The author is the third field. A missing field throws
                        // ArrayIndexOutOfBoundsException, and an unknown user throws
                        // ValidationException; the catch below records both.
                        ApplicationUser worklogAuthor = userManager.getUserByName(worklog.split(";")[2]);
                        if (worklogAuthor != null) {
                            createWorklog(issue, worklog, worklogAuthor);
                        } else {
                            throw new ValidationException("Error obtaining user for worklog: " +  worklog);
                        }
                    } catch (Exception e) {
                        addErrorToCollection(WORKLOG, String.valueOf(issue.getId()), e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Appends one message under errorField with a numbered name. With one "worklog" error already
     * stored, a failure for issue 10001 is saved as "worklog_10001_2". The counter runs per group,
     * not per key.
     */
    protected void addErrorToCollection(String errorField, String errorFieldKey, String errorMessage) {
        Map<String, String> existingErrors = Optional.ofNullable(errorCollection.get(errorField)).orElse(new HashMap<>());
        String errorName = new StringBuilder(errorField).append(UNDERSCORE)
                .append(errorFieldKey).append(UNDERSCORE).append(existingErrors.size() + 1)
                .toString();
        existingErrors.put(errorName, errorMessage);
        errorCollection.put(errorField, existingErrors);
    }

    /**
     * Builds and stores one worklog from a "comment;date;author;timeSpent" entry. Parse errors
     * propagate to the caller, and a null result from the manager throws CreateException.
     */
    protected void createWorklog(MutableIssue issue, String worklog, ApplicationUser worklogAuthor) throws CreateException {
        String worklogComment = worklog.split(";")[0];
        String unparsedDate = worklog.split(";")[1];
        Date worklogDate = createFormattedDate(unparsedDate);
        String worklogTimeSpent = worklog.split(";")[3];
        // Time spent must be an integer; text such as "1h" throws NumberFormatException to the
        // caller.
        Long formattedWorklogTimeSpent = Long.parseLong(worklogTimeSpent);
        // The three nulls are the worklog id and the group and role visibility levels, so none is
        // set here.
        Worklog newWorklog = new WorklogImpl(worklogManager, issue,null, worklogAuthor.getKey(), worklogComment, worklogDate, null, null, formattedWorklogTimeSpent);
        // Created with ZERO as the new estimate and without dispatching an event.
        Worklog createdWorklog = worklogManager.create(worklogAuthor, newWorklog, ZERO, false);
        if (createdWorklog == null) {
            throw new CreateException("Error creating worklog for " + issue.getKey() + ": " + worklog);
        }
    }

    /**
     * Tries each pattern in Constants.DATE_FORMAT_LIST in order, case-insensitively with English
     * month and day names, and keeps the first that parses. If none parses it throws
     * ValidationException. The local date-time is read in the JVM default zone.
     */
    protected Date createFormattedDate(String date) {
        LocalDateTime dateTime = null;
        for (String format : Constants.DATE_FORMAT_LIST) {
            try {
                DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
                builder.parseCaseInsensitive();
                builder.appendPattern(format);
                dateTime = LocalDateTime.parse(date, builder.toFormatter(Locale.ENGLISH));
                break;
            } catch (DateTimeParseException exception) {
                logger.debug("Error parsing date with format {}", format);
            }
        }
        if (dateTime == null) {
            throw new ValidationException("Could not parse creation date");
        }
        return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Splits the labels column on pipes, drops blank entries and adds each label without
     * notification. A null return from the manager is recorded under "labels". A null column adds
     * nothing.
     */
    protected void addLabelsForIssue(ApplicationUser currentUser, Long issueId, String labels) {
        Optional<String> optionalLabels = Optional.ofNullable(labels);
        if (optionalLabels.isPresent()) {
            List<String> labelValues = Arrays.stream(optionalLabels.get().split(SEPARATOR))
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList());
            for (String labelValue : labelValues) {
                Label newLabel = labelManager.addLabel(currentUser, issueId, labelValue, false);
                if (newLabel == null) {
                    addErrorToCollection(LABELS, String.valueOf(issueId), "Error adding label '" + labelValue + "'");
                }

            }
        }
    }

    /**
     * Collects components, both version fields, resolution, priority and due date into one map.
     * Their keys are distinct constants, so the merge cannot collide.
     */
    private Map<String, String[]> getNativeFieldsForIssueMap(Map<String, String> parsedCSVData, Project project) {
        return Stream.of(getComponentsForNewIssue(parsedCSVData.get(COMPONENTS), project.getId())
                , getVersionsForNewIssue(parsedCSVData, project)
                , getResolutionFieldForNewIssue(parsedCSVData.get(RESOLUTION))
                , getPriorityForNewIssue(parsedCSVData.get(PRIORITY))
                , getDueDateForNewIssue(parsedCSVData.get(DUEDATE)))
                .flatMap(map -> map.entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Every column whose key holds either link text is treated as link data. Its pipe-separated
     * values are issue keys, looked up case-insensitively. A key that resolves to no issue is
     * recorded under "issuelink" keyed by that text. Found issues are linked through
     * createIssueLinkForNewIssue.
     */
    protected void addIssueLinksToNewIssue(MutableIssue issue,  Map<String, String> parsedCSVData, ApplicationUser currentUser) {
        List<String> issueLinksField = parsedCSVData.keySet().stream()
                .filter(key -> key.contains(ISSUELINKS_INWARD_KEY) || key.contains(ISSUELINKS_OUTWARD_KEY))
                .collect(Collectors.toList());
        if (!issueLinksField.isEmpty()) {
            for (String issueLink : issueLinksField) {
                String[] issueLinks = Arrays.stream(parsedCSVData.get(issueLink).split(SEPARATOR)).toArray(String[]::new);
                for (String link : issueLinks) {
                    Optional<MutableIssue> linkedIssue = Optional.ofNullable(issueManager.getIssueByKeyIgnoreCase(link));
                    if (!linkedIssue.isPresent()) {
                        addErrorToCollection(ISSUELINK, link,"Can't link non-existent issue " + link );
                    } else {
                        createIssueLinkForNewIssue(issue, linkedIssue.get(), currentUser, issueLink);
                    }
                }
            }
        }
    }

    /**
     * For a key such as "Blocks:admin.issue.export.field.name.inward.link", the type name is
     * "Blocks" and the link is inward. The new issue is then the source and the found issue the
     * destination; outward swaps them. An unknown type name creates nothing, and only
     * CreateException is caught and recorded.
     */
    protected void createIssueLinkForNewIssue(MutableIssue issue, MutableIssue linkedIssue, ApplicationUser currentUser, String issueLinkName) {
        try {
            String issueLinkId = issueLinkName.split(SEPARATOR)[0];
            boolean isLinkInward = issueLinkId.split(LINK_ID_SEPARATOR)[1].contains(INWARD);
            String issueLinkTypeName = issueLinkId.split(LINK_ID_SEPARATOR)[0];
            List<IssueLinkType> issueLinkTypes = new ArrayList<>(issueLinkTypeManager.getIssueLinkTypesByName(issueLinkTypeName));
            if (!issueLinkTypes.isEmpty()) {
                Long issueLinkTypeId = issueLinkTypes.get(0).getId();
                // The new issue's current link count becomes the sequence of the next link, so
                // links are numbered in the order they are added.
                Collection<IssueLink> issueLinkCollection = issueLinkManager.getIssueLinks(issue.getId());
                Long sourceIssueId = isLinkInward ? issue.getId() : linkedIssue.getId();
                Long destinationIssueId = isLinkInward ? linkedIssue.getId() : issue.getId();
                issueLinkManager.createIssueLink(sourceIssueId, destinationIssueId, issueLinkTypeId, (long) issueLinkCollection.size(), currentUser);
            }
        } catch (CreateException e) {
            addErrorToCollection(ISSUELINKS, String.valueOf(issue.getId()),"Error creating issue link: " + e.getMessage());
        }
    }

    /**
     * Always returns a "duedate" entry: the raw text when it is non-empty, else an empty array.
     * The text is passed through unparsed.
     */
    protected Map<String, String[]> getDueDateForNewIssue(String dueDateValue) {
        Map<String, String[]> dueDateMap = new HashMap<>();
        Optional<String> optionalDueDate = Optional.ofNullable(dueDateValue);
        String[] dueDateCFValue = optionalDueDate.isPresent() && !dueDateValue.isEmpty() ? new String[]{dueDateValue} : ArrayUtils.EMPTY_STRING_ARRAY;
        dueDateMap.put(DUEDATE, dueDateCFValue);
        return dueDateMap;
    }

    /**
     * Matches the name exactly against all priorities and uses the first match's id; no match
     * gives an empty array. A null name leaves the key out entirely.
     */
    protected Map<String, String[]> getPriorityForNewIssue(String priorityName) {
        Map<String, String[]> priorityMap = new HashMap<>();
        Optional<String> optionalPriorityName = Optional.ofNullable(priorityName);
        if (optionalPriorityName.isPresent()) {
            List<Priority> priorities = priorityManager.getPriorities().stream()
                    .filter(priority -> priority.getName().equals(priorityName))
                    .collect(Collectors.toList());
            String[] priorityCFValue = priorities.isEmpty() ? ArrayUtils.EMPTY_STRING_ARRAY : new String[]{priorities.get(0).getId()};
            priorityMap.put(PRIORITY, priorityCFValue);
        }
        return priorityMap;
    }

    /**
     * Looks the resolution up by name and adds its id only when one is found; otherwise the map
     * stays empty.
     */
    protected Map<String, String[]> getResolutionFieldForNewIssue(String resolutionName) {
        Map<String, String[]> resolutionMap = new HashMap<>();
        Optional<Resolution> optionalResolution = Optional.ofNullable(resolutionManager.getResolutionByName(resolutionName));
        optionalResolution.ifPresent(resolution -> resolutionMap.put(RESOLUTION, new String[]{resolution.getId()}));
        return resolutionMap;
    }

    /**
     * Both version keys are always present, holding ids of versions in the target project whose
     * names match the stored text.
     */
    protected Map<String, String[]> getVersionsForNewIssue(Map<String, String> parsedCSVData, Project project) {
        Map<String, String[]> versionsMap = new HashMap<>();
        Collection<Version> projectVersions = project.getVersions();
        String[] fixVersionsIds = getVersionsIdsByName(parsedCSVData, FIXVERSIONS, projectVersions);
        String[] affectedVersionsIds = getVersionsIdsByName(parsedCSVData, VERSIONS, projectVersions);
        versionsMap.put(FIXVERSIONS, fixVersionsIds.length > 0 ? fixVersionsIds : ArrayUtils.EMPTY_STRING_ARRAY);
        versionsMap.put(VERSIONS, affectedVersionsIds.length > 0 ? affectedVersionsIds : ArrayUtils.EMPTY_STRING_ARRAY);
        return versionsMap;
    }

    /**
     * Matches names exactly against the given versions and drops names that match none. With
     * column "1.0|3.0" and project versions 1.0 and 2.0, only the id of 1.0 is returned.
     */
    protected String[] getVersionsIdsByName(Map<String, String> issueCSVData, String issueVersionsField, Collection<Version> versions) {
        String versionsField = Optional.ofNullable(issueCSVData.get(issueVersionsField)).orElse("");
        List<String> versionNames = Arrays.asList(versionsField.split(SEPARATOR));
        return versionNames.isEmpty() ? ArrayUtils.EMPTY_STRING_ARRAY : versions.stream()
                .filter(version -> versionNames.contains(version.getName()))
                .map(version -> Objects.requireNonNull(version.getId()).toString())
                .toArray(String[]::new);
    }

    /**
     * The pipe-separated values are compared with the names of the project's components, and the
     * matching components' ids are returned. The "components" key is always set, with an empty
     * array when nothing matches or the column is absent.
     */
    protected Map<String, String[]> getComponentsForNewIssue(String componentIds, Long projectId) {
        Map<String, String[]> componentMap = new HashMap<>();
        String[] componentValue = ArrayUtils.EMPTY_STRING_ARRAY;
        Optional<String> optionalComponentIds = Optional.ofNullable(componentIds);
        if (optionalComponentIds.isPresent()) {
            List<String> componentIdsList = Arrays.asList(optionalComponentIds.get().split(SEPARATOR));
            Collection<ProjectComponent> projectComponents = projectComponentManager.findAllForProject(projectId);
            String[] componentList = projectComponents.stream()
                    .filter(projectComponent -> componentIdsList.contains(projectComponent.getName()))
                    .map(projectComponent -> projectComponent.getId().toString())
                    .toArray(String[]::new);
            if (componentList.length > 0) {
                componentValue = componentList;
            }
        }
        componentMap.put(COMPONENTS, componentValue);
        return componentMap;
    }

    /**
     * Handles only customfield_ keys that resolve to an existing custom field; others are skipped.
     * A null value becomes an empty array, and anything else is converted by
     * getCFParsedValueForMap.
     */
    protected Map<String, String[]> getCustomFieldsForIssueMap(Map<String, String> parsedCSVData) {
        Map<String, String[]> customFields = new HashMap<>();
        List<String> issueCFIds = parsedCSVData.keySet().stream()
                .filter(value -> value.startsWith(CF_PREFIX))
                .collect(Collectors.toList());
        for (String cfKey : issueCFIds) {
            Optional<CustomField> optionalCustomField = Optional.ofNullable(customFieldManager.getCustomFieldObject(cfKey));
            optionalCustomField.ifPresent(customField -> {
                Optional<String> cfValue = Optional.ofNullable(parsedCSVData.get(cfKey));
                if (cfValue.isPresent()) {
                    customFields.putAll(getCFParsedValueForMap(customField, cfKey, cfValue.get()));
                } else {
                    customFields.put(cfKey, ArrayUtils.EMPTY_STRING_ARRAY);
                }
            });
        }
        return customFields;
    }

    /**
     * Chooses the conversion from the field type's module key. Several branches may return no
     * entry at all, which leaves the field out of the create input.
     */
    protected Map<String, String[]> getCFParsedValueForMap(CustomField customField, String cfKey, String cfValue) {
        Map<String, String[]> customFieldMap = new HashMap<>();
        String customFieldType = customField.getCustomFieldType().getDescriptor().getKey();
        switch (customFieldType) {
            case FLOAT:
            case CF_STORY_POINTS:
                customFieldMap.putAll(getFloatValueForField(cfKey, cfValue));
                break;
            case "project":
                customFieldMap.putAll(getProjectIdForField(cfKey, cfValue));
                break;
            case LABELS:
            case MULTIGROUPPICKER:
            case MULTIUSERPICKER:
                customFieldMap.putAll(getValuesForField(cfKey, cfValue));
                break;
            case MULTIVERSION:
                customFieldMap.putAll(getVersionsForField(cfKey, cfValue.split(SEPARATOR)));
                break;
            case VERSION:
                customFieldMap.putAll(getVersionsForField(cfKey, new String[]{cfValue}));
                break;
            case SELECT:
            case MULTISELECT:
            case MULTICHECKBOXES:
            case RADIOBUTTONS:
            case CASCADINGSELECT:
                customFieldMap.putAll(getOptionsForField(customField, cfKey, cfValue));
                break;
            case GH_SPRINT:
                customFieldMap.putAll(getSprintIdForField(cfKey, cfValue));
                break;
            // These fields produce no entry, so their stored value is not restored.
            case INSIGHT_OBJECT_FIELD:
                break;
            // Any other type passes the stored text through as a single value.
            default:
                customFieldMap.put(cfKey, new String[]{cfValue});
                break;
        }
        return customFieldMap;
    }

    /**
     * Reads the options from the field configuration relevant to a freshly created search context.
     * If no option set is returned, an empty array is stored; option matching happens in
     * getAllOptionsForField.
     */
    protected Map<String, String[]> getOptionsForField(CustomField customField, String cfKey, String cfValue) {
        Map<String, String[]> optionsMap = new HashMap<>();
        SearchContext searchContext = searchContextFactory.create();
        FieldConfig fieldconfig = customField.getReleventConfig(searchContext);
        Optional<Options> optionalOptions = Optional.ofNullable(optionsManager.getOptions(fieldconfig));
        if (optionalOptions.isPresent()) {
            optionsMap.putAll(getAllOptionsForField(cfKey, cfValue, optionalOptions.get()));
        } else {
            optionsMap.put(cfKey, ArrayUtils.EMPTY_STRING_ARRAY);
        }
        return optionsMap;
    }

    /**
     * Uses the first sprint id returned for the name. With no match the map stays empty and the
     * field is left out.
     */
    protected Map<String, String[]> getSprintIdForField(String cfKey, String cfValue) {
        Map<String, String[]> sprintMap = new HashMap<>();
        ApplicationUser currentUser = jiraAuthenticationContext.getLoggedInUser();
        List<Long> sprints = getSprintIdsByName(cfValue, currentUser);
        if (!sprints.isEmpty()){
            Long sprintId = sprints.get(0);
            sprintMap.put(cfKey, new String[]{String.valueOf(sprintId)});
        }
        return sprintMap;
    }

    /**
     * Looks sprints up by name as the current user and returns their ids in the order the service
     * gives them.
     */
    protected List<Long> getSprintIdsByName(String cfValue, ApplicationUser currentUser) {
        return sprintService.findSprintsByName(currentUser, cfValue, 1, false)
                .getValue().stream()
                .map(Sprint::getId)
                .collect(Collectors.toList());
    }

    /**
     * Looks each name up across all versions known to the manager, not just the target project,
     * and takes the first match's id. Names without a match are dropped. The key is always set,
     * with an empty array when nothing matches.
     */
    protected Map<String, String[]> getVersionsForField(String cfKey, String[] values) {
        Map<String, String[]> versionsMap = new HashMap<>();
        List<String> versions = new ArrayList<>();
        for (String versionName : values) {
            List<Version> versionList = new ArrayList<>(versionManager.getVersionsByName(versionName));
            if (!versionList.isEmpty()) {
                Long versionId = versionList.get(0).getId();
                versions.add(String.valueOf(versionId));
            }
        }
        versionsMap.put(cfKey, !versions.isEmpty() ? versions.toArray(new String[0]) : ArrayUtils.EMPTY_STRING_ARRAY);
        return versionsMap;
    }

    /**
     * Splits on pipes and drops empty parts: "a||b" gives ["a", "b"].
     */
    protected Map<String, String[]> getValuesForField(String cfKey, String cfValue) {
        Map<String, String[]> valuesMap = new HashMap<>();
        String[] values = Arrays.stream(cfValue.split(SEPARATOR))
                .filter(value -> !value.isEmpty())
                .toArray(String[]::new);

        valuesMap.put(cfKey, values.length > 0 ? values : ArrayUtils.EMPTY_STRING_ARRAY);
        return valuesMap;
    }

    /**
     * Normalises the number through BigDecimal: "3.50" becomes "3.5", and "100" stays "100"
     * because toPlainString avoids exponent form. Empty text adds nothing. Unparseable text is
     * recorded under "customFields" and adds nothing.
     */
    protected Map<String, String[]> getFloatValueForField(String cfKey, String cfValue) {
        Map<String, String[]> floatValueMap = new HashMap<>();
        try {
            if (!cfValue.isEmpty()) {
                String parsedFloat = new BigDecimal(cfValue.trim()).stripTrailingZeros().toPlainString();
                floatValueMap.put(cfKey, new String[]{parsedFloat});
            }
        } catch (NumberFormatException e) {
            addErrorToCollection(CUSTOM_FIELDS, cfKey, "Couldn't parse \"" + cfValue + "\" to float");
        }
        return floatValueMap;
    }

    /**
     * Treats the value as a project key, looked up case-insensitively, and stores that project's
     * id; an unknown key adds nothing.
     */
    protected Map<String, String[]> getProjectIdForField(String cfKey, String cfValue) {
        Map<String, String[]> projectIdMap = new HashMap<>();
        Optional<Project> optionalProject = Optional.ofNullable(projectManager.getProjectByCurrentKeyIgnoreCase(cfValue));
        optionalProject.ifPresent(project -> projectIdMap.put(cfKey, new String[]{String.valueOf(project.getId())}));
        return projectIdMap;
    }

    /**
     * Keeps the ids of options whose non-empty value exactly equals one of the pipe-separated
     * parts. With options High and Low and text "High|Medium", only High's id is kept. An empty
     * option set adds no entry.
     */
    protected Map<String, String[]> getAllOptionsForField(String cfKey, String cfValue, Options options) {
        Map<String, String[]> optionsMap = new HashMap<>();
        if (!options.isEmpty()) {
            List<String> cfValues = Arrays.asList(cfValue.split(SEPARATOR));
            String[] optionList = options.stream()
                    .filter(option -> !option.getValue().isEmpty() && cfValues.contains(option.getValue()))
                    .map(Option::getOptionId)
                    .map(String::valueOf)
                    .toArray(String[]::new);
            optionsMap.put(cfKey, optionList.length > 0 ? optionList : ArrayUtils.EMPTY_STRING_ARRAY);
        }
        return optionsMap;
    }

    /**
     * Reads comments stored for the deleted issue id and recreates each on the new issue under the
     * stored user name, without dispatching events. Each failure is recorded under "comments"
     * keyed by the old issue id, and the loop continues.
     */
    protected void addNewIssueComments(Issue newIssue, Long issueId) {
        CommentAO[] commentAOS = activeObjects.find(CommentAO.class, "ISSUE_ID = ?", issueId);
        for (CommentAO commentAO : commentAOS) {
            try {
                ApplicationUser user = userManager.getUserByName(commentAO.getUser());
                commentManager.create(newIssue, user, commentAO.getComment(), false);
            } catch (Exception e) {
                addErrorToCollection(COMMENTS, String.valueOf(issueId), "Error adding comments: " + e.getMessage());
            }
        }
    }
}
