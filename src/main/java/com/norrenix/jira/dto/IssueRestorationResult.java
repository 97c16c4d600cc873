/*
 * Holds an issue key with nested string-keyed error maps; Lombok builds it and Jackson serializes
 * both fields.
 */
package com.norrenix.jira.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Builder;
import lombok.Data;

import java.util.Map;

@Data
@Builder
public class IssueRestorationResult {
    @JsonProperty
    private Map<String,Map<String,String>> errors;
    @JsonProperty
    private String issueKey;

}
