// Stand-in for Jira's fields: the field layout with its system and custom fields, their CSV export,
// custom field options, search contexts and the wiki renderer, from the seed.
package standin;

import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.export.ExportableSystemField;
import com.atlassian.jira.issue.export.FieldExportParts;
import com.atlassian.jira.issue.export.FieldExportPartsBuilder;
import com.atlassian.jira.issue.export.customfield.CustomFieldExportContext;
import com.atlassian.jira.issue.export.customfield.ExportableCustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.search.SearchContextFactory;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.text.StringEscapeUtils;

public class StandInFields implements FieldManager, FieldLayoutManager, CustomFieldManager, OptionsManager,
        SearchContextFactory, RendererManager {
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private final Set<String> hidden = new HashSet<>();
    private final Map<String, Options> options = new HashMap<>();
    private final StandInUsers users;
    private final StandInProjects projects;
    StandInIssues issues;

    public StandInFields(JsonNode seed, StandInUsers users, StandInProjects projects) {
        this.users = users;
        this.projects = projects;
        system("summary", "Summary", issue -> List.of(issue.getSummary()));
        system("issuetype", "Issue Type", issue -> List.of(projects.issueTypes.get(issue.getIssueTypeId())));
        system("status", "Status", issue -> List.of(issue.getStatus().getName()));
        system("priority", "Priority", issue -> names(issue, "priority", id -> projects.priority(id).getName()));
        system("resolution", "Resolution", issue -> Stream.ofNullable(issue.getResolution()).map(resolution -> resolution.getName()).toList());
        system("assignee", "Assignee", issue -> Stream.ofNullable(issue.getAssignee()).map(ApplicationUser::getUsername).toList());
        system("reporter", "Reporter", issue -> Stream.ofNullable(issue.getReporter()).map(ApplicationUser::getUsername).toList());
        system("description", "Description", issue -> Stream.ofNullable(issue.getDescription()).toList());
        system("environment", "Environment", issue -> names(issue, "environment", Function.identity()));
        system("duedate", "Due Date", issue -> names(issue, "duedate", Function.identity()));
        system("components", "Component/s", issue -> names(issue, "components", id -> projects.component(Long.valueOf(id)).getName()));
        system("versions", "Affects Version/s", issue -> names(issue, "versions", id -> projects.version(Long.valueOf(id)).getName()));
        system("fixVersions", "Fix Version/s", issue -> names(issue, "fixVersions", id -> projects.version(Long.valueOf(id)).getName()));
        system("labels", "Labels", issue -> names(issue, "labels", Function.identity()));
        fields.put("issuelinks", new SystemField("issuelinks", "Linked Issues", issue -> issues.linkParts(issue)));
        system("worklog", "Log Work", issue -> issues.worklogValues(issue));
        for (JsonNode field : seed.path("customFields")) {
            String id = field.path("id").asText();
            String type = field.path("type").asText();
            Options fieldOptions = new Options();
            field.path("options").properties().forEach(option -> fieldOptions.add(new Option(Long.valueOf(option.getKey()), option.getValue().asText())));
            options.put(id, fieldOptions);
            fields.put(id, new CustomField(id, field.path("name").asText(), type.equals("textfield") ? new CustomFieldType<>(type) : new ExportableType(type)));
        }
        seed.path("hiddenFields").forEach(field -> hidden.add(field.asText()));
    }

    private void system(String id, String name, Function<Issue, List<String>> values) {
        fields.put(id, new SystemField(id, name, issue -> FieldExportPartsBuilder.buildSinglePartRepresentation(id, name, values.apply(issue).stream())));
    }

    private static List<String> names(Issue issue, String field, Function<String, String> name) {
        return issue.getFieldValues().getOrDefault(field, List.of()).stream().map(name).collect(Collectors.toList());
    }

    /**
     * What the issue shows for a custom field's stored value (an option, version, sprint or project
     * id, a user name, a number, a label or text); null when the field can't hold that value.
     */
    String display(CustomField field, String value) {
        try {
            switch (field.getCustomFieldType().getDescriptor().getKey()) {
                case "select":
                case "multiselect":
                    Option option = StandInProjects.first(options.get(field.getId()), candidate -> candidate.getOptionId().equals(Long.valueOf(value)));
                    return option == null ? null : option.getValue();
                case "version":
                case "multiversion":
                    return Optional.ofNullable(projects.version(Long.valueOf(value))).map(Version::getName).orElse(null);
                case "gh-sprint":
                    return Optional.ofNullable(projects.sprint(Long.valueOf(value))).map(Sprint::getName).orElse(null);
                case "project":
                    return Optional.ofNullable(projects.project(Long.valueOf(value))).map(Project::getKey).orElse(null);
                case "multiuserpicker":
                    return users.getUserByName(value) == null ? null : value;
                case "float":
                    return String.valueOf(Double.valueOf(value));
                case "labels":
                    return value.matches("\\S+") ? value : null;
                default:
                    return value;
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public Field getField(String id) {
        return fields.get(id);
    }

    @Override
    public FieldLayout getFieldLayout(Issue issue) {
        // Every issue gets the same layout, with only the seed's hidden fields hidden, whereas
        // Jira picks the layout from the issue's project and issue type through the field
        // configuration scheme.
        return new FieldLayout(fields.values().stream().map(field -> new FieldLayoutItem(field, hidden.contains(field.getId()))).collect(Collectors.toList()));
    }

    @Override
    public CustomField getCustomFieldObject(String id) {
        return fields.get(id) instanceof CustomField ? (CustomField) fields.get(id) : null;
    }

    @Override
    public Options getOptions(FieldConfig fieldConfig) {
        // Options are kept per field, so every configuration of a field gives the same list,
        // whereas Jira keeps options per field configuration.
        return options.get(fieldConfig.getCustomField().getId());
    }

    @Override
    public SearchContext create() {
        return new SearchContext();
    }

    /**
     * Wiki markup is not rebuilt: the text is escaped and put in a paragraph.
     */
    @Override
    public String getRenderedContent(String rendererType, String value, Object renderContext) {
        return value == null ? "" : "<p>" + StringEscapeUtils.escapeHtml4(value) + "</p>";
    }

    private static class SystemField extends Field implements ExportableSystemField {
        private final Function<Issue, FieldExportParts> representation;

        SystemField(String id, String name, Function<Issue, FieldExportParts> representation) {
            super(id, name);
            this.representation = representation;
        }

        @Override
        public FieldExportParts getRepresentationFromIssue(Issue issue) {
            return representation.apply(issue);
        }
    }

    /**
     * A custom field type whose stored ids are exported by what they show.
     */
    private class ExportableType extends CustomFieldType<Object, Object> implements ExportableCustomFieldType {
        ExportableType(String key) {
            super(key);
        }

        @Override
        public FieldExportParts getRepresentationFromIssue(Issue issue, CustomFieldExportContext context) {
            CustomField field = context.getCustomField();
            return FieldExportPartsBuilder.buildSinglePartRepresentation(field.getId(), context.getDefaultColumnHeader(),
                    names(issue, field.getId(), value -> display(field, value)).stream());
        }
    }
}
