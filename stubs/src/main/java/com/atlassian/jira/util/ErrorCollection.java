// Stand-in for Jira's ErrorCollection: error messages keyed by field id.
package com.atlassian.jira.util;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

@Getter
public class ErrorCollection {
    private final Map<String, String> errors = new LinkedHashMap<>();

    public void addError(String field, String message) {
        errors.put(field, message);
    }

    public boolean hasAnyErrors() {
        return !errors.isEmpty();
    }
}
