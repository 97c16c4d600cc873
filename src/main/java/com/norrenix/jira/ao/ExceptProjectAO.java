/*
 * Active Objects entity for table EXCEPT_PROJECT, storing a project ID as a Long with a date and
 * user string per row.
 */
package com.norrenix.jira.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * Excluded project active object model.
 */
@Preload
@Table("EXCEPT_PROJECT")
public interface ExceptProjectAO extends Entity {

    Long getProject();

    void setProject(Long projectId);

    Date getDate();

    void setDate(Date date);

    String getUser();

    void setUser(String user);

}
