// Stand-in for Jira's FieldConfig: the configuration of one custom field.
package com.atlassian.jira.issue.fields.config;

import com.atlassian.jira.issue.fields.CustomField;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class FieldConfig {
    private final CustomField customField;
}
