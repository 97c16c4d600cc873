// Stand-in for Jira's FieldManager.
package com.atlassian.jira.issue.fields;

public interface FieldManager {
    Field getField(String id);
}
