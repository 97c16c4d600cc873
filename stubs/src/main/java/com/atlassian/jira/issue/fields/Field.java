// Stand-in for Jira's Field.
package com.atlassian.jira.issue.fields;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Field {
    private final String id;
    private final String name;
}
