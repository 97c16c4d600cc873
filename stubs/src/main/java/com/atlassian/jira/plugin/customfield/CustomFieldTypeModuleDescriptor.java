// Stand-in for Jira's CustomFieldTypeModuleDescriptor: the custom field type's key.
package com.atlassian.jira.plugin.customfield;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CustomFieldTypeModuleDescriptor {
    private final String key;
}
