// Stand-in for Jira's IssueInputParameters: the field values (ids) and the setters this plug-in calls.
package com.atlassian.jira.issue;

import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class IssueInputParameters {
    private final Map<String, String[]> actionParameters;
    private Long projectId;
    private String issueTypeId;
    private String summary;
    private String description;
    private String reporterId;
    private String assigneeId;
    private Set<String> providedFields;

    public IssueInputParameters(Map<String, String[]> actionParameters) {
        this.actionParameters = actionParameters;
    }
}
