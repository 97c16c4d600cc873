/*
 * Feeds createCSVForIssue one header line and one value line, both split on semicolons, and checks
 * the map it fills under the given issue key. Quoted values keep their inner semicolons, pipes and
 * undoubled quotes. A header that appears again gets a numbered suffix, so both of its values
 * survive.
 */
package com.norrenix.jira.exports;

import com.norrenix.jira.StandInJiraTest;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CSVExporterTest extends StandInJiraTest {

    @Test
    void parsesQuotedValuesHoldingSemicolonsAndQuotesAndNumbersRepeatedHeaders() {
        Map<String, Integer> headerMap = new LinkedHashMap<>();
        List<String> headerList = new ArrayList<>();
        Map<String, Map<String, String>> issues = new LinkedHashMap<>();
        String csv = "summary|Summary;labels|Labels;labels|Labels;worklog|Log Work;issue id\n"
                + "\"One; two\";\"a|b\";\"say \"hi\"\";\"Fix;01/Dec/26 09:30;bob;60\";10000";
        jira.bean(CSVExporter.class).createCSVForIssue(headerMap, headerList, issues, csv, "ALPHA-1");

        // The second labels|Labels becomes labels|Labels (1), and its value keeps the quotes
        // around hi that were not doubled.
        assertEquals(List.of("summary|Summary", "labels|Labels", "labels|Labels (1)", "worklog|Log Work", "issue id"), headerList);
        Map<String, String> values = issues.get("ALPHA-1");
        assertEquals("One; two", values.get("summary|Summary"));
        assertEquals("a|b", values.get("labels|Labels"));
        assertEquals("say \"hi\"", values.get("labels|Labels (1)"));
        assertEquals("Fix;01/Dec/26 09:30;bob;60", values.get("worklog|Log Work"));
        assertEquals("10000", values.get("issue id"));
    }
}
