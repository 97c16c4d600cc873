/*
 * Holds one comment's text, author and date as strings for JSON, with Lombok generating accessors,
 * a builder and both constructors.
 */
package com.norrenix.jira.vos;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CommentVO {

    @JsonProperty
    private String comment;

    @JsonProperty
    private String author;

    @JsonProperty
    private String date;
}
