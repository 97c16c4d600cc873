/*
 * A serializable record of one deleted issue's details, filled through the Lombok builder and
 * exposed to JSON through Jackson by field name, with getters, setters, equality and toString
 * generated from all fields.
 */
package com.norrenix.jira.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@Builder
public class DeletedIssueRestModel implements Serializable {

    @JsonProperty
    private String issueType;
    @JsonProperty
    private String issueKey;
    @JsonProperty
    private Long issueId;
    @JsonProperty
    private String deletionUser;
    @JsonProperty
    private String summary;
    @JsonProperty
    private String date;
    @JsonProperty
    private String description;
    @JsonProperty
    private String reporter;
    @JsonProperty
    private String assignee;
    @JsonProperty
    private String status;
    @JsonProperty
    private String resolution;
    @JsonProperty
    private String restoreTo;
    @JsonProperty
    private String csv;
    /**
     * A primitive field, so an object built without setting it reads false rather than null.
     */
    @JsonProperty
    private boolean bulkDeleted;
}
