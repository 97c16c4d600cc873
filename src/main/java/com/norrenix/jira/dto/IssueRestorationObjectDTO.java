/*
 * Pairs a Jira mutable issue with a collection of errors, so a restoration attempt can return the
 * issue and any errors as one object.
 */
package com.norrenix.jira.dto;

import com.atlassian.jira.issue.MutableIssue;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.Map;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class IssueRestorationObjectDTO {
    /**
     * Nested by two string keys; an outer key selects a map of string entries.
     */
    @JsonProperty
    private Map<String, Map<String, String>> errorCollection;
    @JsonProperty
    private MutableIssue issue;

}
