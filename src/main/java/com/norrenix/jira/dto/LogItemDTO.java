/*
 * Lombok generates accessors, equals, a builder and both constructors, and Jackson writes each
 * field under its own name.
 */
package com.norrenix.jira.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Data transfer object containing one audit log entry.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogItemDTO {
    @JsonProperty
    private int id;
    @JsonProperty
    private String userName;
    @JsonProperty
    private String avatar;
    /**
     * A boxed Long, so it may be null, unlike id, which is 0 when unset.
     */
    @JsonProperty
    private Long numDeleted;
    @JsonProperty
    private String date;
}
