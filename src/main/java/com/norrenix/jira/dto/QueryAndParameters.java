/*
 * Mutable query-text buffer paired with its parameter values, with Lombok-generated accessors and
 * constructors.
 */
package com.norrenix.jira.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class QueryAndParameters {
    private StringBuilder where = new StringBuilder();
    /**
     * An ArrayList keeps values in insertion order.
     */
    private List<Object> parameters = new ArrayList<>();

}
