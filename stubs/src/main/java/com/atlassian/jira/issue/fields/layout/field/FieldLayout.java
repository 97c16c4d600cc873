// Stand-in for Jira's FieldLayout.
package com.atlassian.jira.issue.fields.layout.field;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class FieldLayout {
    private final List<FieldLayoutItem> fieldLayoutItems;
}
