// Stand-in for Jira's FieldExportPartsBuilder.
package com.atlassian.jira.issue.export;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FieldExportPartsBuilder {

    private FieldExportPartsBuilder() {
    }

    public static FieldExportParts buildSinglePartRepresentation(String id, String label, Stream<String> values) {
        return new FieldExportParts(List.of(new FieldExportPart(id, label, values.collect(Collectors.toList()))));
    }
}
