/*
 * Active Objects entity for table AO_DELETEDISSUES, one row per record with key, people, status
 * and text fields. Each getter/setter pair maps one column, and @Preload loads every column when
 * rows are fetched.
 */
package com.norrenix.jira.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Deleted issue history active object model.
 */
@Preload
@Table("AO_DELETEDISSUES")
public interface DeletedIssueAO extends Entity {

    String getKey();

    void setKey(String key);

    String getUsername();

    void setUsername(String username);

    String getSummary();

    void setSummary(String summary);

    Long getIssueId();

    void setIssueId(Long issueId);

    Date getDateDel();

    void setDateDel(Date dateDel);

    String getIssueType();

    void setIssueType(String issueType);

    String getDescription();

    /**
     * UNLIMITED length maps this column to an unbounded text type instead of the default bounded
     * string length.
     */
    @StringLength(StringLength.UNLIMITED)
    void setDescription(String description);

    String getStatus();

    void setStatus(String status);

    String getResolution();

    void setResolution(String resolution);

    String getReporter();

    void setReporter(String reporter);

    String getAssignee();

    void setAssignee(String assignee);

    boolean isBulk();

    void setBulk(boolean bulk);

    String getCSV();

    /**
     * Same unbounded length as the description column, so long text is not cut to the default
     * limit.
     */
    @StringLength(StringLength.UNLIMITED)
    void setCSV(String csv);

    long getDateDelMiliseconds();

    void setDateDelMiliseconds(long dateDelMiliseconds);

    String getRestoreTo();

    void setRestoreTo(String restoreTo);

}
