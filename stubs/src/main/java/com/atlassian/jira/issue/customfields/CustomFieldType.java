// Stand-in for Jira's CustomFieldType: its type key, and the value an issue holds for the field.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;

import java.util.List;

import lombok.Getter;

@Getter
public class CustomFieldType<T, S> {
    private final CustomFieldTypeModuleDescriptor descriptor;

    public CustomFieldType(String key) {
        this.descriptor = new CustomFieldTypeModuleDescriptor(key);
    }

    @SuppressWarnings("unchecked")
    public T getValueFromIssue(CustomField field, Issue issue) {
        List<String> values = issue.getFieldValues().get(field.getId());
        return values == null ? null : (T) String.join(",", values);
    }
}
