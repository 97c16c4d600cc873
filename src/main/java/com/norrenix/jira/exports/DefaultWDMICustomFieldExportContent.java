/*
 * Gives Jira's issue export the custom field and its column header, translated on every call from
 * the message key with the field's name as the argument.
 */
package com.norrenix.jira.exports;

import com.atlassian.jira.issue.export.customfield.CustomFieldExportContext;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.I18nHelper;

public class DefaultWDMICustomFieldExportContent implements CustomFieldExportContext {
    private final CustomField customField;
    private final I18nHelper i18nHelper;
    private final String columnHeaderKey;

    public DefaultWDMICustomFieldExportContent(CustomField customField, I18nHelper i18nHelper, String columnHeaderKey) {
        this.customField = customField;
        this.i18nHelper = i18nHelper;
        this.columnHeaderKey = columnHeaderKey;
    }

    @Override
    public CustomField getCustomField() {
        return customField;
    }

    @Override
    public String getDefaultColumnHeader() {
        // The field's name fills the message's {0} placeholder, so the text "{0} (deleted)" for a
        // field named Team reads "Team (deleted)".
        return i18nHelper.getText(columnHeaderKey, customField.getName());
    }
}
