/*
 * Describes one excluded project and who added it, serialized to JSON by field name and buildable
 * empty, from all fields, or through the builder.
 */
package com.norrenix.jira.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ExcludedProjectInfo {
    /**
     * A primitive long, so it reads 0 when never set.
     */
    @JsonProperty
    private long projectId;
    @JsonProperty
    private String addedBy;
    @JsonProperty
    private String avatarURL;
    @JsonProperty
    private String date;

}
