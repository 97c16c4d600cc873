// Stand-in for Jira's FieldExportParts: the parts a field exports.
package com.atlassian.jira.issue.export;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class FieldExportParts {
    private final List<FieldExportPart> parts;
}
