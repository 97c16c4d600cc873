/*
 * Value object linking a user to a project with avatars, key, ids and a date; Lombok supplies
 * accessors, builder and constructors, and Jackson serializes each field.
 */
package com.norrenix.jira.vos;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ExceptProjectVO {

    @JsonProperty
    private String userAvatar;

    @JsonProperty
    private String user;

    @JsonProperty
    private String project;

    @JsonProperty
    private String projectAvatar;

    @JsonProperty
    private String projectKey;

    /**
     * Primitive ids default to 0 when left unset by the builder or the no-args constructor.
     */
    @JsonProperty
    private long projectId;

    @JsonProperty
    private int id;

    @JsonProperty
    private Date date;
}
