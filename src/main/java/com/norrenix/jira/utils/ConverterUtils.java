/*
 * Maps a stored deleted-issue record into two views: an info object that keeps raw values such as
 * the deletion date and its millisecond count, and a REST model that formats the date as text and
 * takes its description from the caller.
 */
package com.norrenix.jira.utils;

import com.norrenix.jira.ao.DeletedIssueAO;
import com.norrenix.jira.dto.DeletedIssueInfo;
import com.norrenix.jira.dto.DeletedIssueRestModel;

import java.text.SimpleDateFormat;

import static com.norrenix.jira.utils.Constants.DATE_FORMAT;

public class ConverterUtils {

    private ConverterUtils() {
    }

    /**
     * Copies each field across unchanged; the bulk flag and restore target are left out of this
     * view.
     */
    public static DeletedIssueInfo createDeletedIssueInfoFromAO(DeletedIssueAO deletedIssueAO) {
        return DeletedIssueInfo.builder()
                .issueKey(deletedIssueAO.getKey())
                .issueUsername(deletedIssueAO.getUsername())
                .issueDeletionDate(deletedIssueAO.getDateDel())
                .issueSummary(deletedIssueAO.getSummary())
                .issueId(deletedIssueAO.getIssueId())
                .issueType(deletedIssueAO.getIssueType())
                .issueDescription(deletedIssueAO.getDescription())
                .issueResolution(deletedIssueAO.getResolution())
                .issueStatus(deletedIssueAO.getStatus())
                .issueReporter(deletedIssueAO.getReporter())
                .issueAssignee(deletedIssueAO.getAssignee())
                .dateDelMiliseconds(deletedIssueAO.getDateDelMiliseconds())
                .issueCsv(deletedIssueAO.getCSV())
                .build();
    }

    /**
     * formatDescription replaces the stored description, so the caller decides how it is rendered;
     * the millisecond value is not carried over.
     */
    public static DeletedIssueRestModel createDeletedIssueRestModelFromAO(DeletedIssueAO deletedIssueAO, String formatDescription) {
        // A new formatter is made on each call because SimpleDateFormat holds mutable state and is
        // not thread-safe; it formats in the JVM default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
        // A null deletion date makes format throw.
        String formattedDate = simpleDateFormat.format(deletedIssueAO.getDateDel());

        return DeletedIssueRestModel.builder()
                .issueKey(deletedIssueAO.getKey())
                .issueId(deletedIssueAO.getIssueId())
                .deletionUser(deletedIssueAO.getUsername())
                .summary(deletedIssueAO.getSummary())
                .date(formattedDate)
                .issueType(deletedIssueAO.getIssueType())
                .description(formatDescription)
                .resolution(deletedIssueAO.getResolution())
                .csv(deletedIssueAO.getCSV())
                .assignee(deletedIssueAO.getAssignee())
                .reporter(deletedIssueAO.getReporter())
                .status(deletedIssueAO.getStatus())
                .bulkDeleted(deletedIssueAO.isBulk())
                .restoreTo(deletedIssueAO.getRestoreTo())
                .build();
    }
}
