/*
 * Holds the details of one deleted issue as a plain data object that Jackson serializes field by
 * field, while Lombok generates its accessors, equality, both constructors and a builder.
 */
package com.norrenix.jira.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DeletedIssueInfo {

    @JsonProperty
    private String issueKey;

    @JsonProperty
    private String issueUsername;

    @JsonProperty
    private Date issueDeletionDate;

    @JsonProperty
    private String issueSummary;

    @JsonProperty
    private Long issueId;

    @JsonProperty
    private String issueType;

    @JsonProperty
    private String issueDescription;

    @JsonProperty
    private String issueResolution;

    @JsonProperty
    private String issueStatus;

    @JsonProperty
    private String issueReporter;

    @JsonProperty
    private String issueAssignee;

    @JsonProperty
    private String issueCsv;

    @JsonProperty
    private boolean issueBulk;

    /**
     * Being a primitive, this field reads zero when the builder or no-arg constructor leaves it
     * unset, unlike the nullable Long issueId.
     */
    @JsonProperty
    private long dateDelMiliseconds;

}
