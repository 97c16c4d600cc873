// Stand-in for Jira's issues: creation, update and validation, comments, worklogs, labels, links, sub-tasks
// and deletion (which publishes IssuePreDeleteEvent first), in memory and seeded from the seed.
package standin;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.event.issue.IssuePreDeleteEvent;
import com.atlassian.jira.event.operation.SpanningOperation;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.export.FieldExportPart;
import com.atlassian.jira.issue.export.FieldExportParts;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogImpl;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.fasterxml.jackson.databind.JsonNode;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class StandInIssues implements IssueService, IssueManager, CommentManager, WorklogManager, LabelManager,
        IssueLinkManager, SubTaskManager {
    private static final String LINK_KEY = "admin.issue.export.field.name.%s.link";
    private final Map<Long, MutableIssue> issues = new LinkedHashMap<>();
    private final Map<String, Integer> lastNumbers = new HashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<Worklog> worklogs = new ArrayList<>();
    private final List<IssueLink> links = new ArrayList<>();
    private final StandInUsers users;
    private final StandInProjects projects;
    private final StandInFields fields;
    private final EventPublisher events;
    private long nextId = 10000;

    public StandInIssues(StandInUsers users, StandInProjects projects, StandInFields fields, EventPublisher events) {
        this.users = users;
        this.projects = projects;
        this.fields = fields;
        this.events = events;
        fields.issues = this;
    }

    /**
     * Creates the seed's issues as Jira's services would, then their links.
     */
    void load(JsonNode seed) throws CreateException {
        List<MutableIssue> created = new ArrayList<>();
        for (JsonNode node : seed.path("issues")) {
            Map<String, String[]> values = new LinkedHashMap<>();
            node.path("fields").properties().forEach(field -> values.put(field.getKey(), strings(field.getValue())));
            ApplicationUser reporter = users.getUserByName(node.path("reporter").asText(null));
            IssueInputParameters parameters = newIssueInputParameters(values)
                    .setProjectId(projects.getProjectByCurrentKeyIgnoreCase(node.path("project").asText()).getId())
                    .setIssueTypeId(node.path("issueType").asText()).setSummary(node.path("summary").asText())
                    .setDescription(node.path("description").asText(null)).setAssigneeId(node.path("assignee").asText(null));
            MutableIssue parent = getIssueByKeyIgnoreCase(node.path("parent").asText(null));
            CreateValidationResult result = parent == null ? validateCreate(reporter, parameters) : validateSubTaskCreate(reporter, parent.getId(), parameters);
            if (!result.isValid()) {
                throw new CreateException("Seed issue '" + node.path("summary").asText() + "': " + result.getErrorCollection().getErrors());
            }
            MutableIssue issue = create(reporter, result).getIssue();
            if (parent != null) {
                createSubTaskIssueLink(parent, issue, reporter);
            }
            update(reporter, validateUpdate(reporter, issue.getId(), parameters), EventDispatchOption.DO_NOT_DISPATCH, false);
            for (String label : strings(node.path("labels"))) {
                addLabel(reporter, issue.getId(), label, false);
            }
            for (JsonNode comment : node.path("comments")) {
                create(issue, users.getUserByName(comment.path("author").asText()), comment.path("body").asText(), false);
            }
            for (JsonNode worklog : node.path("worklogs")) {
                Date started = Date.from(LocalDateTime.parse(worklog.path("started").asText()).atZone(ZoneId.systemDefault()).toInstant());
                ApplicationUser author = users.getUserByName(worklog.path("author").asText());
                create(author, new WorklogImpl(this, issue, null, author.getKey(), worklog.path("comment").asText(), started, null, null, worklog.path("seconds").asLong()), 0L, false);
            }
            created.add(issue);
        }
        for (int i = 0; i < created.size(); i++) {
            for (JsonNode link : seed.path("issues").get(i).path("links")) {
                Long type = new ArrayList<>(projects.getIssueLinkTypesByName(link.path("type").asText())).get(0).getId();
                createIssueLink(created.get(i).getId(), getIssueByKeyIgnoreCase(link.path("to").asText()).getId(), type, 0L, null);
            }
        }
    }

    private static String[] strings(JsonNode values) {
        List<String> strings = new ArrayList<>();
        values.forEach(value -> strings.add(value.asText()));
        return strings.toArray(new String[0]);
    }

    /**
     * Deletes an issue as Jira does: {@link IssuePreDeleteEvent} first, then the issue with its comments, worklogs and links.
     */
    public void delete(MutableIssue issue, ApplicationUser user, SpanningOperation spanningOperation) {
        events.publish(new IssuePreDeleteEvent(issue, user, Optional.ofNullable(spanningOperation)));
        Long id = issue.getId();
        issues.remove(id);
        comments.removeIf(comment -> comment.getIssue().getId().equals(id));
        worklogs.removeIf(worklog -> worklog.getIssue().getId().equals(id));
        links.removeIf(link -> link.getSourceId().equals(id) || link.getDestinationId().equals(id));
    }

    /**
     * The issue's links as export parts, one per link type and direction, with the ids that RestoreIssueService
     * reads back: "inward" lists the issues this one links to, "outward" those that link to it.
     */
    FieldExportParts linkParts(Issue issue) {
        Map<String, List<String>> parts = new LinkedHashMap<>();
        for (IssueLink link : links) {
            boolean fromIssue = link.getSourceId().equals(issue.getId());
            if (fromIssue || link.getDestinationId().equals(issue.getId())) {
                String id = projects.linkType(link.getLinkTypeId()).getName() + ":" + String.format(LINK_KEY, fromIssue ? "inward" : "outward");
                parts.computeIfAbsent(id, key -> new ArrayList<>()).add(issues.get(fromIssue ? link.getDestinationId() : link.getSourceId()).getKey());
            }
        }
        return new FieldExportParts(parts.entrySet().stream().map(part -> new FieldExportPart(part.getKey(),
                users.getI18nHelper().getText(part.getKey().split(":")[1], part.getKey().split(":")[0]), part.getValue())).collect(Collectors.toList()));
    }

    /**
     * The issue's worklogs as Jira exports them: {@code comment;date;author;seconds}.
     */
    List<String> worklogValues(Issue issue) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MMM/yy HH:mm", Locale.ENGLISH);
        return worklogs.stream().filter(worklog -> worklog.getIssue().getId().equals(issue.getId()))
                .map(worklog -> String.join(";", worklog.getComment(), format.format(worklog.getStartDate()), worklog.getAuthorKey(), String.valueOf(worklog.getTimeSpent())))
                .collect(Collectors.toList());
    }

    private ErrorCollection validate(IssueInputParameters parameters, Long parentId) {
        ErrorCollection errors = new ErrorCollection();
        if (projects.project(parameters.getProjectId()) == null) {
            errors.addError("project", "Project '" + parameters.getProjectId() + "' does not exist.");
        }
        if (!projects.issueTypes.containsKey(parameters.getIssueTypeId())) {
            errors.addError("issuetype", "Issue type '" + parameters.getIssueTypeId() + "' does not exist.");
        }
        if (StringUtils.isBlank(parameters.getSummary())) {
            errors.addError("summary", "You must specify a summary of the issue.");
        }
        if (parentId != null && !issues.containsKey(parentId)) {
            errors.addError("parentId", "Parent issue '" + parentId + "' does not exist.");
        }
        parameters.getActionParameters().forEach((field, values) -> {
            CustomField customField = fields.getCustomFieldObject(field);
            if (field.startsWith("customfield_") && customField == null) {
                errors.addError(field, "Field '" + field + "' does not exist.");
            }
            for (int i = 0; customField != null && i < values.length; i++) {
                if (fields.display(customField, values[i]) == null) {
                    errors.addError(field, "'" + values[i] + "' is not valid for " + customField.getName() + ".");
                }
            }
        });
        return errors;
    }

    @Override
    public IssueInputParameters newIssueInputParameters(Map<String, String[]> actionParameters) {
        return new IssueInputParameters(new LinkedHashMap<>(actionParameters));
    }

    /**
     * The user is ignored, so no permission is checked; Jira's validateCreate also rejects a user
     * who may not create issues in the project.
     */
    @Override
    public CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters parameters) {
        return new CreateValidationResult(parameters, validate(parameters, null));
    }

    @Override
    public CreateValidationResult validateSubTaskCreate(ApplicationUser user, Long parentId, IssueInputParameters parameters) {
        return new CreateValidationResult(parameters, validate(parameters, parentId));
    }

    /**
     * Does not check result.isValid() before building the issue; Jira's create refuses a result
     * that is not valid.
     */
    @Override
    public IssueResult create(ApplicationUser user, CreateValidationResult result) {
        IssueInputParameters parameters = result.getParameters();
        Project project = projects.project(parameters.getProjectId());
        MutableIssue issue = new MutableIssue();
        issue.setId(nextId++);
        issue.setKey(project.getKey() + "-" + lastNumbers.merge(project.getKey(), 1, Integer::sum));
        issue.setProjectObject(project);
        issue.setIssueTypeId(parameters.getIssueTypeId());
        issue.setSummary(parameters.getSummary());
        issue.setDescription(parameters.getDescription());
        // Each new issue starts in a status named Open here, whatever its project's workflow; Jira
        // takes the workflow's initial status.
        issue.setStatus(new Status("Open"));
        issue.setReporter(parameters.getReporterId() == null ? user : users.getUserByName(parameters.getReporterId()));
        issue.setAssignee(users.getUserByName(parameters.getAssigneeId()));
        setFields(issue, parameters, true);
        issues.put(issue.getId(), issue);
        return new IssueResult(issue);
    }

    /**
     * Sets the fields that the parameters carry. As on Jira's default create screen, creation leaves out the
     * resolution: an update sets it.
     */
    private void setFields(MutableIssue issue, IssueInputParameters parameters, boolean creating) {
        parameters.getActionParameters().forEach((field, values) -> {
            if (field.equals("resolution")) {
                issue.setResolution(values.length == 0 || creating ? null : projects.resolution(values[0]));
            } else if (values.length > 0 && !field.equals("parentId")) {
                issue.getFieldValues().put(field, new ArrayList<>(Arrays.asList(values)));
            }
        });
    }

    /**
     * The user is ignored here too; Jira's validateUpdate rejects a user who may not edit the
     * issue.
     */
    @Override
    public UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId, IssueInputParameters parameters) {
        ErrorCollection errors = validate(parameters, null);
        if (!issues.containsKey(issueId)) {
            errors.addError("id", "Issue '" + issueId + "' does not exist.");
        }
        return new UpdateValidationResult(parameters, errors, issues.get(issueId));
    }

    /**
     * Applies only the action parameters and resolution, and does not check validity or use the
     * option or sendMail; Jira's update also applies summary, description, assignee and issue
     * type, and refuses an invalid result.
     */
    @Override
    public IssueResult update(ApplicationUser user, UpdateValidationResult result, EventDispatchOption option, boolean sendMail) {
        setFields(result.getIssue(), result.getParameters(), false);
        return new IssueResult(result.getIssue());
    }

    @Override
    public MutableIssue getIssueObject(Long id) {
        return issues.get(id);
    }

    @Override
    public MutableIssue getIssueByKeyIgnoreCase(String key) {
        return StandInProjects.first(issues.values(), issue -> issue.getKey().equalsIgnoreCase(key));
    }

    @Override
    public List<Comment> getComments(Issue issue) {
        return comments.stream().filter(comment -> comment.getIssue().getId().equals(issue.getId())).collect(Collectors.toList());
    }

    /**
     * dispatchEvent is ignored and the date is the current time; Jira's CommentManager publishes a
     * comment event when dispatchEvent is true.
     */
    @Override
    public Comment create(Issue issue, ApplicationUser author, String body, boolean dispatchEvent) {
        Comment comment = new Comment(issue, author, body, new Date());
        comments.add(comment);
        return comment;
    }

    /**
     * Stores the given worklog as it is, without an id, ignoring newEstimate and dispatchEvent;
     * Jira returns a stored worklog with an id and sets the remaining estimate from newEstimate.
     */
    @Override
    public Worklog create(ApplicationUser user, Worklog worklog, Long newEstimate, boolean dispatchEvent) {
        worklogs.add(worklog);
        return worklog;
    }

    /**
     * A label the issue already has is added again here, while Jira keeps an issue's labels as a
     * set.
     */
    @Override
    public Label addLabel(ApplicationUser user, Long issueId, String label, boolean sendNotification) {
        MutableIssue issue = issues.get(issueId);
        if (issue == null || !label.matches("\\S+")) {
            return null;
        }
        issue.getFieldValues().computeIfAbsent("labels", field -> new ArrayList<>()).add(label);
        return new Label(issueId, label);
    }

    @Override
    public Collection<IssueLink> getIssueLinks(Long issueId) {
        return links.stream().filter(link -> link.getSourceId().equals(issueId)).collect(Collectors.toList());
    }

    @Override
    public void createIssueLink(Long sourceId, Long destinationId, Long linkTypeId, Long sequence, ApplicationUser user) throws CreateException {
        if (!issues.containsKey(sourceId) || !issues.containsKey(destinationId) || projects.linkType(linkTypeId) == null) {
            throw new CreateException("Cannot link issue " + sourceId + " to " + destinationId + " with link type " + linkTypeId);
        }
        links.add(new IssueLink(sourceId, destinationId, linkTypeId, sequence));
    }

    /**
     * Only sets the parent id and never throws; Jira also creates an issue link of its sub-task
     * link type, which here shows in neither getIssueLinks nor linkParts.
     */
    @Override
    public void createSubTaskIssueLink(Issue parentIssue, Issue subTaskIssue, ApplicationUser user) {
        subTaskIssue.setParentId(parentIssue.getId());
    }
}
