// Stand-in for Jira's CustomField.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.search.SearchContext;

import lombok.Getter;

public class CustomField extends Field {
    @Getter
    private final CustomFieldType<?, ?> customFieldType;

    public CustomField(String id, String name, CustomFieldType<?, ?> customFieldType) {
        super(id, name);
        this.customFieldType = customFieldType;
    }

    public FieldConfig getReleventConfig(SearchContext searchContext) {
        // Ignores the context, unlike Jira, which picks the matching configuration.
        return new FieldConfig(this);
    }
}
