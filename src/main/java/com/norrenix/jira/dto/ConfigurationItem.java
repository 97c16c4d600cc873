/*
 * Lombok-generated DTO: @Data adds accessors, equals, hashCode and toString, @Builder a fluent
 * builder, and the two constructors allow empty or all-field creation.
 */
package com.norrenix.jira.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Data transfer object containing plugin configuration.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConfigurationItem {

    private boolean saveDesc;

    private boolean saveReporter;

    private boolean saveAssignee;

    private boolean saveStatus;

    private boolean saveResolution;

    private boolean saveCsv;

    private boolean saveComments;

    /**
     * Stays null, not an empty list, when the no-args constructor is used or the builder never
     * sets it.
     */
    private List<Long> nologProjects;
}
