// Stand-in for Jira's CustomFieldManager.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

public interface CustomFieldManager {
    CustomField getCustomFieldObject(String id);
}
