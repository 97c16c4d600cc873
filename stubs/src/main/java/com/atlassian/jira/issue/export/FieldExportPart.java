// Stand-in for Jira's FieldExportPart: one exported column, its id, label and values.
package com.atlassian.jira.issue.export;

import java.util.List;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class FieldExportPart {
    @Getter
    private final String id;
    @Getter
    private final String itemLabel;
    private final List<String> values;

    public Stream<String> getValues() {
        return values.stream();
    }
}
