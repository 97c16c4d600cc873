// Stand-in for Jira's ExportableSystemField: a system field that gives its CSV export parts.
package com.atlassian.jira.issue.export;

import com.atlassian.jira.issue.Issue;

public interface ExportableSystemField {
    FieldExportParts getRepresentationFromIssue(Issue issue);
}
