/*
 * Holds one page of generic results and its counts for JSON output; Lombok supplies accessors, a
 * builder and constructors.
 */
package com.norrenix.jira.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PaginationResponseDTO<T> {
    /**
     * Each field is exposed to Jackson under its own name.
     */
    @JsonProperty
    private int totalElements;
    @JsonProperty
    private int totalQueriedElements;
    @JsonProperty
    private int pageNumber;
    @JsonProperty
    private int pageSize;
    @JsonProperty
    private int totalPages;
    @JsonProperty
    private List<T> pageElements;

}
