/*
 * Turns Jira issues into semicolon-delimited CSV snapshots and parses those snapshots back into
 * per-field maps. getCSV renders one issue as two lines: a header row of "id|label" cells and a
 * value row, built from the issue's visible field layout plus fixed project and key columns.
 * obtainCSVBulkData reads such snapshots from DeletedIssueAO entities, checking permission per
 * entity, and fills three shared structures together: headerMap (header to column index),
 * headerList (the same headers in index order) and issuesMap (entity key to header-value map).
 * exportCSV writes those structures to a temporary file through commons-csv, and
 * obtainMappedDataToRestore returns the field map for a single entity.
 */
package com.norrenix.jira.exports;

import com.norrenix.jira.ao.DeletedIssueAO;
import com.norrenix.jira.dto.CSVExportDTO;
import com.norrenix.jira.exceptions.ForbiddenException;
import com.norrenix.jira.services.SecurityService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.export.ExportableSystemField;
import com.atlassian.jira.issue.export.FieldExportPart;
import com.atlassian.jira.issue.export.FieldExportParts;
import com.atlassian.jira.issue.export.FieldExportPartsBuilder;
import com.atlassian.jira.issue.export.customfield.CustomFieldExportContext;
import com.atlassian.jira.issue.export.customfield.ExportableCustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;
import jakarta.validation.ValidationException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.norrenix.jira.utils.Constants.SEMICOLON_REPLACEMENT_SEVIDEV;

@JiraComponent
public class CSVExporter {
    private static final Logger log = LoggerFactory.getLogger(CSVExporter.class);
    /**
     * Joins a field id to its label in header cells and joins multiple values inside one quoted
     * value cell, e.g. "summary|Summary" or "a|b".
     */
    public static final String FIELD_SEPARATOR = "|";
    private final FieldLayoutManager fieldLayoutManager;
    private final FieldManager fieldManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final SecurityService securityService;

    @Inject
    public CSVExporter(@ComponentImport final FieldLayoutManager fieldLayoutManager,
                       @ComponentImport final FieldManager fieldManager,
                       @ComponentImport final JiraAuthenticationContext jiraAuthenticationContext,
                       @JiraComponent SecurityService securityService
    ) {
        this.fieldLayoutManager = fieldLayoutManager;
        this.fieldManager = fieldManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.securityService = securityService;
    }


    /**
     * Chooses the export path by the field's kind. Returns null when the field is neither an
     * ExportableSystemField nor a CustomField, or when building the representation throws, because
     * the exception is only logged; getCSV turns a null result into an empty column.
     */
    protected FieldExportParts getFieldExportRepresentation(final Issue issue, final Field field) {
        FieldExportParts fieldExportParts = null;
        try {
            if (field instanceof ExportableSystemField) {
                fieldExportParts = ((ExportableSystemField) field).getRepresentationFromIssue(issue);
            } else if (field instanceof CustomField) {
                fieldExportParts = getFieldExportRepresentationForCustomField(issue, (CustomField) field);
            } else {
                log.warn("Trying to export a field which is not exportable -> ignoring {}", field.getId());
            }
        } catch (Exception e) {
            log.error("Error obtaining field data: ", e);
        }
        return fieldExportParts;
    }

    /**
     * Uses the custom field type's own export representation when it has one; otherwise builds a
     * single part from the raw value's toString() under the context's default column header, with
     * "" standing in for a null value.
     */
    @SuppressWarnings("unchecked")
    private FieldExportParts getFieldExportRepresentationForCustomField(final Issue issue, final CustomField customField) {
        final CustomFieldType<?, ?> customFieldType = customField.getCustomFieldType();
        final CustomFieldExportContext context = new DefaultWDMICustomFieldExportContent(customField,
                jiraAuthenticationContext.getI18nHelper(),
                "admin.issue.export.field.custom.field");
        FieldExportParts fieldRepresentation;
        if (customFieldType instanceof ExportableCustomFieldType) {
            fieldRepresentation = ((ExportableCustomFieldType) customFieldType).getRepresentationFromIssue(issue, context);
        } else {
            Optional<Object> optionalValue = Optional.ofNullable(customFieldType.getValueFromIssue(customField, issue));
            Stream<String> values = optionalValue.map(value -> Stream.of(value.toString()))
                    .orElse(Stream.of(""));

            fieldRepresentation = FieldExportPartsBuilder.buildSinglePartRepresentation(customField.getId(), context.getDefaultColumnHeader(), values);
        }
        return fieldRepresentation;
    }


    public String getCSV(final Issue issue) {
        StringBuilder sbHeader = new StringBuilder();

        StringBuilder sbBody = new StringBuilder();
        // Each visible layout item adds exactly one header cell and one value cell, both ending in
        // ';', so the two rows always keep the same number of columns.
        for (final FieldLayoutItem fli : fieldLayoutManager.getFieldLayout(issue).getFieldLayoutItems()) {
            if (!fli.isHidden()) {
                final Field f = fieldManager.getField(fli.getOrderableField().getId());
                final FieldExportParts fep = getFieldExportRepresentation(issue, f);
                if (fep != null && fep.getParts() != null && !fep.getParts().isEmpty()) {
                    // Only the first export part is used, so any further parts a field produces
                    // are left out of the snapshot.
                    FieldExportPart fieldExportPart = fep.getParts().get(0);
                    sbHeader.append(addHeaderValuesToCSV(fieldExportPart));
                    sbBody.append(addFieldValuesToCSV(fieldExportPart));
                } else {
                    // Fallback for fields with no usable representation: header from the field's
                    // id and name, and an empty value cell.
                    sbHeader.append(f.getId()).append(FIELD_SEPARATOR).append(f.getName()).append(";");
                    sbBody.append(";");
                }
            }
        }
        // parentId is added only for subtasks, so the column count differs between subtasks and
        // other issues.
        if (issue.isSubTask()) {
            sbHeader.append("parentId").append(";");
            sbBody.append(issue.getParentId()).append(";");
        }
        // The last column, issue key, has no trailing ';', so the row does not end with an empty
        // field.
        sbHeader.append("project").append(";")
                .append("project name").append(";")
                .append("project type").append(";")
                .append("issue id").append(";")
                .append("issue key");
        sbBody.append(getQuotedString(issue.getProjectObject().getKey())).append(";")
                .append(getQuotedString(issue.getProjectObject().getName())).append(";")
                .append(getQuotedString(issue.getProjectObject().getProjectTypeKey().getKey())).append(";")
                .append(issue.getId()).append(";")
                .append(getQuotedString(issue.getKey()));
        // The single '\n' between the rows is what createCSVForIssue splits on to find the header
        // line.
        return sbHeader.append("\n").append(sbBody).toString();
    }

    /**
     * Builds one header cell as id, '|', label and a closing ';'.
     */
    private String addHeaderValuesToCSV(final FieldExportPart fieldExportPart) {
        String fieldLabel = fieldExportPart.getItemLabel();
        StringBuilder headerString = new StringBuilder();
        String fieldId = fieldExportPart.getId();
        headerString.append(fieldId).append(FIELD_SEPARATOR).append(fieldLabel).append(";");
        return headerString.toString();
    }


    /**
     * Wraps all values of a part in one pair of double quotes joined by '|'; values a and b give
     * "a|b"; and no values give "";.
     */
    private String addFieldValuesToCSV(final FieldExportPart fieldExportPart) {
        List<String> fieldValues = fieldExportPart.getValues().collect(Collectors.toList());
        StringBuilder values = new StringBuilder();
        values.append("\"");
        for (int cont = 0; cont < fieldValues.size(); cont++) {
            values.append(fieldValues.get(cont));
            if (cont + 1 < fieldValues.size()) {
                values.append(FIELD_SEPARATOR);
            }
        }
        values.append("\"").append(";");
        return values.toString();
    }

    public File exportCSV(final List<DeletedIssueAO> entities) throws IOException {
        // Excel conventions with ';' as the delimiter, matching the separator used in the stored
        // snapshots.
        CSVFormat csvFormat = CSVFormat.Builder.create(CSVFormat.EXCEL).setDelimiter(";").build();
        //obtain parsed data from entities
        CSVExportDTO csvExportDTO = obtainCSVBulkData(entities);
        return writeCSV(csvExportDTO, csvFormat);
    }

    /**
     * Any exception raised while parsing, including the empty-header check, is rethrown as a
     * ValidationException that keeps only the original message.
     */
    protected CSVExportDTO obtainCSVBulkData(final List<DeletedIssueAO> entities) {

        try {
            final Map<String, Integer> headerMap = new LinkedHashMap<>();
            final List<String> headerList = new LinkedList<>();
            final Map<String, Map<String, String>> issuesMap = new LinkedHashMap<>();
            //createCSV for each issue and save header
            for (final DeletedIssueAO entity : entities) {
                createCSVFromAO(headerMap, headerList, issuesMap, entity);
            }

            // headerList is empty when every entity was skipped, lacked CSV or had mismatched
            // column counts, which makes the whole export fail.
            validateHeaders(headerList);
            return CSVExportDTO.builder().issuesMap(issuesMap).headerMap(headerMap).headerList(headerList).build();


        } catch (Exception e) {
            throw new ValidationException("Error obtaining issue's CSV: " + e.getMessage());
        }

    }

    /**
     * Permission is checked before the CSV is read; a ForbiddenException only skips this entity,
     * while other exceptions reach obtainCSVBulkData.
     */
    private void createCSVFromAO(final Map<String, Integer> headerMap, final List<String> headerList, final Map<String, Map<String, String>> issuesMap, final DeletedIssueAO entity) {
        try {
            securityService.checkIfUserHasAdminOrProjectPermissions(entity.getKey());
            final boolean csvFieldExists = Optional.ofNullable(entity.getCSV()).isPresent();
            if (csvFieldExists) {
                createCSVForIssue(headerMap, headerList, issuesMap, entity.getCSV(), entity.getKey());
            } else {
                log.warn("{} CSV field was null, so it wasn't added to the file.", entity.getKey());
            }
        } catch (ForbiddenException ex) {
            log.error("User didn't have permission to obtain issue's CSV: {}", ex.getMessage());
        }
    }

    /**
     * Parses one snapshot and merges its headers into the shared header structures. The entity is
     * stored only when the header and value counts match; otherwise nothing is added, not even its
     * headers.
     */
    protected void createCSVForIssue(final Map<String, Integer> headerMap, final List<String> headerList, final Map<String, Map<String, String>> issuesMap, final String entityCSV, final String entityKey) {
        final Map<String, String> issueFieldMap = new LinkedHashMap<>();
        Map<String, String> tempIssueFieldMap = new LinkedHashMap<>();
        final String headers = entityCSV.split("\n")[0];
        final String headersHtmlUnescaped = StringEscapeUtils.unescapeHtml4(headers);
        // Splits on ';' only where an even number of double quotes follows, i.e. where the
        // semicolon lies outside a quoted header.
        final String[] headersArray = headersHtmlUnescaped.split(";(?=(([^\"]*\"){2})*[^\"]*$)");
        // Removes the header line and its newline, leaving the value row.
        final String body = entityCSV.replace(headers + "\n", "");
        //split semicolons between HTML markers(<>),to not divide and separate html fields
        final String[] htmlCode = body.split("(;*((\".*.*\");).[^<>]*)");
        //replace semicolons using custom separator to use it later
        final String newBody = replaceHtmlSemicolons(htmlCode, body);
        //split without escape quotes inside quoted fields using custom parser
        final String[] bodyArray = parseCSVWithUnescapedQuotes(newBody);
        //return html replaced semicolons
        final String[] newBodyArray = returnDefaultCustomSeparator(bodyArray);
        //check if fields array is the same size as headers array
        if (headersArray.length == newBodyArray.length) {
            for (int i = 0; i < headersArray.length; i++) {
                // Repeated header names within one snapshot get numbered suffixes, checked against
                // tempIssueFieldMap. Example: a second "Labels" finds "Labels" already present,
                // recurses with cont 1 and becomes "Labels (1)".
                final String header = needFieldNameChange(headersArray[i], tempIssueFieldMap, 0);
                final String fieldElement = newBodyArray[i];
                // Surrounding quotes are stripped only when the value both starts and ends with
                // one.
                final String fieldValue = fieldIsBetweenQuotes(fieldElement) ? getFieldWithoutQuotes(fieldElement) : fieldElement;
                issueFieldMap.put(header, fieldValue);
                //temporary header-field map to check special cases in header names
                tempIssueFieldMap.put(header, fieldValue);
                final Optional<Integer> optionalHeader = Optional.ofNullable(headerMap.get(header));
                if (!optionalHeader.isPresent()) {
                    // The next index is the current size, so positions run 0 to n-1 in first-seen
                    // order across all entities, and headerList keeps the same order for writeCSV.
                    headerMap.put(header, headerMap.size());
                    headerList.add(header);
                }
            }
            issuesMap.put(entityKey, issueFieldMap);
        }
    }

    /**
     * Splits a row on semicolons outside quoted fields, keeping the quotes in the returned text
     * for the caller to strip. Quotes inside a field that are not next to a ';' or a line boundary
     * stay literal. Example: "a;b";c gives the fields "a;b" (still quoted) and c, and an empty
     * line gives one empty field.
     */
    private String[] parseCSVWithUnescapedQuotes(String line) {
        final List<String> fields = new ArrayList<>();
        StringBuilder currentField = new StringBuilder();
        boolean insideQuotedField = false;

        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            //a quote opens a quoted field only at the start of the line or right after a semicolon
            if (c == '"' && !insideQuotedField && (i == 0 || line.charAt(i - 1) == ';')) {
                insideQuotedField = true;
                currentField.append(c);
            // a quote closes a quoted field only at the end of the line or right before a semicolon
            } else if (c == '"' && insideQuotedField && (i + 1 >= line.length() || line.charAt(i + 1) == ';')) {
                insideQuotedField = false;
                currentField.append(c);
            } else if (c == ';' && !insideQuotedField) {
                fields.add(currentField.toString());
                currentField = new StringBuilder();
            } else {
                currentField.append(c);
            }
        }

        // The text after the last ';' is always added, so n semicolons outside quotes give n + 1
        // fields.
        fields.add(currentField.toString());
        return fields.toArray(new String[0]);
    }

    /**
     * Runs the bulk parser on a single entity. A skipped entity, one without CSV or one with
     * mismatched counts leaves the header list empty and ends in a ValidationException rather than
     * a null map.
     */
    public Map<String, String> obtainMappedDataToRestore(final DeletedIssueAO deletedIssueAO) {
        final List<DeletedIssueAO> deletedIssueAOS = new ArrayList<>(Collections.singleton(deletedIssueAO));
        final Map<String, Map<String, String>> issuesMap = this.obtainCSVBulkData(deletedIssueAOS).getIssuesMap();
        return issuesMap.get(deletedIssueAO.getKey());
    }


    /**
     * Drops the first and last character, which fieldIsBetweenQuotes has confirmed are double
     * quotes.
     */
    private String getFieldWithoutQuotes(final String fieldElement) {
        return fieldElement.substring(1, fieldElement.length() - 1);
    }

    private boolean fieldIsBetweenQuotes(final String fieldElement) {
        return fieldElement.startsWith("\"") && fieldElement.endsWith("\"");
    }


    /**
     * Writes the header record, then one record per issue in issuesMap order. Each value goes into
     * the array slot given by its header's index, so headers an issue lacks stay null in that
     * record.
     */
    public File writeCSV(final CSVExportDTO csvExportDTO, final CSVFormat csvFormat) throws IOException {
        final File tempFile = File.createTempFile("CSVsample-", ".csv");


        final BufferedWriter fileWriter =
                Files.newBufferedWriter(tempFile.toPath(), StandardCharsets.UTF_8);

        final List<String> headerList = csvExportDTO.getHeaderList();
        final Map<String, Integer> headerMap = csvExportDTO.getHeaderMap();
        final Map<String, Map<String, String>> issuesMap = csvExportDTO.getIssuesMap();
        final CSVPrinter csvPrinter = csvFormat.print(fileWriter);
        csvPrinter.printRecord(headerList);
        for (final Map.Entry<String, Map<String, String>> fieldElement : issuesMap.entrySet()) {
            final String[] issueFieldsArray = new String[headerList.size()];
            for (final Map.Entry<String, Integer> headerElement : headerMap.entrySet()) {
                final int headerPos = headerElement.getValue();
                final String value = fieldElement.getValue().get(headerElement.getKey());
                issueFieldsArray[headerPos] = value;
            }
            csvPrinter.printRecord(Arrays.asList(issueFieldsArray));
        }

        // Flushes the printer's buffered output before the underlying writer is closed.
        csvPrinter.flush();
        //delete the file when the JVM exits
        tempFile.deleteOnExit();
        fileWriter.close();
        return tempFile;

    }

    /**
     * Each piece's semicolons are replaced throughout body wherever that piece's text appears, not
     * only at its original position.
     */
    private String replaceHtmlSemicolons(final String[] htmlCode, String body) {
        String[] newHTMLCode = new String[htmlCode.length];
        // replace desired semicolon to do not separate html fields
        for (int i = 0; i < htmlCode.length; i++) {
            newHTMLCode[i] = htmlCode[i].replace(";", SEMICOLON_REPLACEMENT_SEVIDEV);
            body = body.replace(htmlCode[i], newHTMLCode[i]);
        }
        return body;
    }


    /**
     * Changes the given array in place and returns that same array.
     */
    private String[] returnDefaultCustomSeparator(String[] bodyArray) {
        for (int i = 0; i < bodyArray.length; i++) {
            bodyArray[i] = bodyArray[i].replace(SEMICOLON_REPLACEMENT_SEVIDEV, ";");
        }
        return bodyArray;
    }


    /**
     * Recurses with an increasing counter until base name plus " (cont)" is absent from the map;
     * cont 0 tries the bare name.
     */
    private String needFieldNameChange(final String fieldValue, final Map<String, String> headerMap, int cont) {
        String suffix = "";
        if (cont != 0) {
            suffix = " (" + cont + ")";
        }
        String result = fieldValue + suffix;
        if (headerMap.get(result) != null) {
            headerMap.put(result + suffix, "");
            result = needFieldNameChange(fieldValue, headerMap, ++cont);
        }
        return result;
    }

    /**
     * Wraps the text in double quotes, with null becoming "", so a null project name gives "".
     */
    private String getQuotedString(final String s) {
        return new StringBuilder()
                .append("\"")
                .append(StringUtils.defaultString(s))
                .append("\"")
                .toString();
    }

    /**
     * Throws when no header was collected; the exception is given an empty stack trace.
     */
    public void validateHeaders(final List<String> headerList) {
        if (headerList.isEmpty()) {
            final ValidationException validationException = new ValidationException("Issue didnt have a CSV field");
            validationException.setStackTrace(new StackTraceElement[0]);
            throw validationException;
        }
    }
}
