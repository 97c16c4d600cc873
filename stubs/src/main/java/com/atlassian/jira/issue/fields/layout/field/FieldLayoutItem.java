// Stand-in for Jira's FieldLayoutItem.
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.fields.Field;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class FieldLayoutItem {
    private final Field orderableField;
    private final boolean hidden;
}
