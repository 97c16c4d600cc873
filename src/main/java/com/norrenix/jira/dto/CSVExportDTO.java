package com.norrenix.jira.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Data transfer object containing exported CSV data.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CSVExportDTO {

    // headers map with label name and column position
    private Map<String, Integer> headerMap;

    // headers list
    private List<String> headerList;

    // issues data map; each inner map has label name as key and label value as map value
    private Map<String, Map<String, String>> issuesMap;

}
