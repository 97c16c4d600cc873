/*
 * Writes old-style rows straight through ActiveObjects, then runs the upgrade tasks. Comments that
 * reference a record's key get that record's issue id copied onto them. A comment whose key has no
 * record, GONE-1, is dropped, and the record's millisecond deletion date is filled from its Date.
 */
package com.norrenix.jira.wdmi.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norrenix.jira.StandInJiraTest;
import com.norrenix.jira.ao.CommentAO;
import com.norrenix.jira.ao.DeletedIssueAO;
import org.junit.jupiter.api.Test;

import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UpgradeTasksTest extends StandInJiraTest {

    @Test
    void copiesIssueIdsOntoCommentsDropsOrphansAndFillsMilliseconds() throws Exception {
        ActiveObjects ao = jira.bean(ActiveObjects.class);
        DeletedIssueAO record = ao.create(DeletedIssueAO.class);
        record.setKey("ALPHA-7");
        record.setIssueId(10007L);
        record.setDateDel(new Date(123456789L));
        record.save();
        for (String key : new String[]{"ALPHA-7", "ALPHA-7", "GONE-1"}) {
            CommentAO comment = ao.create(CommentAO.class);
            comment.setDeletedIssue(key);
            comment.setComment("old comment");
            comment.save();
        }
        jira.upgrade();

        CommentAO[] comments = ao.find(CommentAO.class);
        assertEquals(2, comments.length);
        assertEquals(10007L, comments[0].getIssueId());
        assertEquals(10007L, comments[1].getIssueId());
        assertEquals(123456789L, ao.find(DeletedIssueAO.class)[0].getDateDelMiliseconds());
    }
}
