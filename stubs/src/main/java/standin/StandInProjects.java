// Stand-in for Jira's projects with their versions and components, issue types, priorities,
// resolutions, issue link types and Jira Software's sprints, from the seed.
package standin;

import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.greenhopper.service.sprint.SprintService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.type.ProjectTypeKey;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StandInProjects implements ProjectManager, ProjectComponentManager, VersionManager, PriorityManager,
        ResolutionManager, IssueLinkTypeManager, SprintService {
    final Map<String, String> issueTypes = new LinkedHashMap<>();
    private final List<Project> projects = new ArrayList<>();
    private final List<ProjectComponent> components = new ArrayList<>();
    private final List<Priority> priorities = new ArrayList<>();
    private final List<Resolution> resolutions = new ArrayList<>();
    private final List<IssueLinkType> linkTypes = new ArrayList<>();
    private final List<Sprint> sprints = new ArrayList<>();

    public StandInProjects(JsonNode seed) {
        for (JsonNode project : seed.path("projects")) {
            long id = project.path("id").asLong();
            List<Version> versions = new ArrayList<>();
            project.path("versions").forEach(version -> versions.add(new Version(version.path("id").asLong(), version.path("name").asText())));
            project.path("components").forEach(component -> components.add(new ProjectComponent(component.path("id").asLong(), component.path("name").asText(), id)));
            projects.add(new Project(id, project.path("key").asText(), project.path("name").asText(), new ProjectTypeKey(project.path("type").asText()), versions));
        }
        seed.path("issueTypes").properties().forEach(type -> issueTypes.put(type.getKey(), type.getValue().asText()));
        seed.path("priorities").properties().forEach(priority -> priorities.add(new Priority(priority.getKey(), priority.getValue().asText())));
        seed.path("resolutions").properties().forEach(resolution -> resolutions.add(new Resolution(resolution.getKey(), resolution.getValue().asText())));
        seed.path("linkTypes").properties().forEach(type -> linkTypes.add(new IssueLinkType(Long.valueOf(type.getKey()), type.getValue().asText())));
        seed.path("sprints").properties().forEach(sprint -> sprints.add(new Sprint(Long.valueOf(sprint.getKey()), sprint.getValue().asText())));
    }

    static <T> T first(Collection<T> items, Predicate<T> test) {
        return items.stream().filter(test).findFirst().orElse(null);
    }

    Project project(Long id) {
        return first(projects, project -> project.getId().equals(id));
    }

    Stream<Version> versions() {
        return projects.stream().flatMap(project -> project.getVersions().stream());
    }

    Version version(Long id) {
        return versions().filter(version -> version.getId().equals(id)).findFirst().orElse(null);
    }

    ProjectComponent component(Long id) {
        return first(components, component -> component.getId().equals(id));
    }

    Priority priority(String id) {
        return first(priorities, priority -> priority.getId().equals(id));
    }

    Resolution resolution(String id) {
        return first(resolutions, resolution -> resolution.getId().equals(id));
    }

    IssueLinkType linkType(Long id) {
        return first(linkTypes, type -> type.getId().equals(id));
    }

    Sprint sprint(Long id) {
        return first(sprints, sprint -> sprint.getId().equals(id));
    }

    @Override
    public Project getProjectByCurrentKeyIgnoreCase(String key) {
        return first(projects, project -> project.getKey().equalsIgnoreCase(key));
    }

    @Override
    public Collection<ProjectComponent> findAllForProject(Long projectId) {
        return components.stream().filter(component -> component.getProjectId().equals(projectId)).collect(Collectors.toList());
    }

    @Override
    public Collection<Version> getVersionsByName(String name) {
        return versions().filter(version -> version.getName().equals(name)).collect(Collectors.toList());
    }

    @Override
    public List<Priority> getPriorities() {
        return priorities;
    }

    @Override
    public Resolution getResolutionByName(String name) {
        return first(resolutions, resolution -> resolution.getName().equals(name));
    }

    @Override
    public Collection<IssueLinkType> getIssueLinkTypesByName(String name) {
        return linkTypes.stream().filter(type -> type.getName().equals(name)).collect(Collectors.toList());
    }

    /**
     * Sprints named so, up to {@code limit}; the last argument is taken and not used.
     */
    @Override
    public ServiceOutcome<Collection<Sprint>> findSprintsByName(ApplicationUser user, String name, int limit, boolean flag) {
        // The user argument is also ignored, so every sprint with that exact name is found no
        // matter what the user may see, whereas Jira Software uses the user to check what that
        // user is allowed to see.
        return new ServiceOutcome<>(sprints.stream().filter(sprint -> sprint.getName().equals(name)).limit(limit).collect(Collectors.toList()));
    }
}
