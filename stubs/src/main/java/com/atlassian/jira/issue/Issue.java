// Stand-in for Jira's Issue: the issue's data; other fields by field id, holding ids as Jira's input does.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(of = "key")
public class Issue {
    private Long id;
    private String key;
    private Project projectObject;
    private String issueTypeId;
    private String summary;
    private String description;
    private Status status;
    private Resolution resolution;
    private ApplicationUser reporter;
    private ApplicationUser assignee;
    private Long parentId;
    /**
     * Field values stay input strings by field id; Jira's Issue returns typed values via
     * getCustomFieldValue.
     */
    private final Map<String, List<String>> fieldValues = new LinkedHashMap<>();

    public Long getProjectId() {
        return projectObject.getId();
    }

    public boolean isSubTask() {
        return parentId != null;
    }
}
