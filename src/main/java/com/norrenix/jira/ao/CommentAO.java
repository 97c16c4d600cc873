/*
 * Active Objects entity for table AO_DELCOMMENTS, with a comment, user, date, deleted-issue string
 * and issue id, each read and written through getter/setter pairs.
 */
package com.norrenix.jira.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Comment active object model.
 */
@Table("AO_DELCOMMENTS")
public interface CommentAO extends Entity {
    String getComment();

    /**
     * UNLIMITED maps the comment column to unbounded text rather than the default length-limited
     * string column.
     */
    @StringLength(StringLength.UNLIMITED)
    void setComment(String comment);

    String getUser();

    void setUser(String user);

    Date getDate();

    void setDate(Date date);

    String getDeletedIssue();

    void setDeletedIssue(String deletedIssue);

    Long getIssueId();

    void setIssueId(Long issueId);
}
