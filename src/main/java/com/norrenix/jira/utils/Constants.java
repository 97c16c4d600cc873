/*
 * Shared fixed values for paging, for building SQL-style filters on deleted-issue records, for
 * splitting and cleaning delimited text, and for parsing and printing dates. Every member is a
 * static constant, and the class cannot be instantiated, so callers only ever read these fields.
 */
package com.norrenix.jira.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Constants {

    /**
     * Page size, used with FIRST_PAGE, which makes the first page index 0 rather than 1.
     */
    public static final int ISSUES_PER_PAGE = 25;
    public static final int FIRST_PAGE = 0;

    /**
     * Placed with CLOSE_ELEMENT_SUFFIX around a comma-separated id list, it yields a clause such
     * as ISSUE_ID IN (10,11).
     */
    public static final String ISSUE_ID_IN_SQL_ELEMENT_PREFIX = "ISSUE_ID IN (";
    public static final String CLOSE_ELEMENT_SUFFIX = ")";
    public static final String DATE_DEL_DESC = "DATE_DEL desc";
    /**
     * Matches a semicolon only when the rest of the line holds an even number of double quotes, so
     * splitting on it keeps semicolons inside quoted fields; splitting a;"b;c" gives a and "b;c".
     */
    public static final String REGEX_HEADER_FIELDS = ";(?=(([^\"]*\"){2})*[^\"]*$)";
    public static final String REGEX_HTML_CODE = "(;*((\".*.*\");).[^<>]*)";
    public static final String PROJECT = "project";
    public static final String PROJECT_NAME = "project name";
    public static final String PROJECT_TYPE = "project type";
    public static final String ISSUE_ID = "issue id";
    public static final String ISSUE_KEY = "issue key";
    public static final String PARENT_ID = "parentId";
    public static final String DATA_ISSUEKEY= "data-issuekey";
    public static final String DATA_ISSUETYPE = "data-issuetype";
    public static final String DATA_SUMMARY = "data-summary";
    public static final String DATA_USER = "data-user";
    public static final String DATA_DATE_FROM = "data-dateFrom";
    public static final String DATA_DATE_TO = "data-dateTo";
    public static final String LIKE = " LIKE ";
    /**
     * Each question mark is a bind parameter, so its value is supplied apart from the query text.
     */
    public static final String ISSUE_ID_QUERY = "ISSUE_ID = ?";
    public static final String DELETED_ISSUE_QUERY = "DELETED_ISSUE = ?";
    public static final String KEY_QUERY = "KEY LIKE ?";
    public static final String DATE_DEL_LOWER_THAN_QUERY = "DATE_DEL < ?";
    public static final String FULL_QUERY_FIELDS = "CSV,USERNAME,KEY,SUMMARY,BULK,ISSUE_ID,DESCRIPTION,ASSIGNEE,ID,DATE_DEL,STATUS,REPORTER,ISSUE_TYPE,RESOLUTION";
    public static final String SEMICOLON = ";";
    public static final String SEMICOLON_REPLACEMENT_SEVIDEV = "@@@Sevidev";
    public static final String LINE_BREAK = "\n";
    public static final String EMPTY = "";
    public static final String QUOTE = "\"";
    public static final String SINGLE_QUOTE = "'";
    public static final String PERCENT = "%";
    public static final String COLON = ":";
    public static final String HYPHEN = "-";
    public static final String COMMA = ",";
    public static final String DATE_DEL_MILISECONDS = " DATE_DEL_MILISECONDS";
    public static final String BETWEEN = " BETWEEN ";
    public static final String CSV_SAMPLE_PREFIX = "CSVsample-";
    public static final String CSV_SAMPLE_SUFFIX = ".csv";
    public static final String KEY = "KEY";
    public static final String ISSUE_TYPE = "ISSUE_TYPE";
    public static final String SUMMARY = "SUMMARY";
    public static final String USERNAME = "USERNAME";
    public static final String DATE_DEL = "DATE_DEL_MILISECONDS";
    public static final int MAX_ISSUES = 1000;
    public static final int MIN_SIZE_LIST = 0;

    public static final String MIN_EPOCH_TIME = "0";
    /**
     * Puts the month before the day and uses a 24-hour clock without seconds.
     */
    public static final String DATE_FORMAT = "MM-dd-yyyy HH:mm";
    /**
     * Candidate patterns for reading dates whose layout is not known in advance; the last two read
     * a 12-hour clock with an AM/PM marker, and one also reads a time zone name.
     */
    public static  final List<String> DATE_FORMAT_LIST = Collections.unmodifiableList(Arrays.asList(
            "dd/MMM/yy HH:mm",
            "dd/MMM/yy HH:mm",
            "dd-MMM-yy HH:mm",
            "dd MMM yy HH:mm",
            "dd/MM/yyyy HH:mm:ss",
            "dd-MM-yyyy HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd HH:mm:ss.SSS",
            "EEE, dd MMM yy HH:mm:ss z",
            "dd/MMM/yy hh:mm a",
            "dd/MMM/yy h:mm a"));

    /**
     * Private, so no instance can be created and only the static fields are used.
     */
    private Constants() {}
}
