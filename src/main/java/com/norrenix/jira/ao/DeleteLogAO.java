/*
 * Active Objects entity for table AO_DELETEDLOG; each getter/setter pair maps one column, and
 * Entity supplies the integer ID.
 */
package com.norrenix.jira.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * Delete log active object model.
 */
@Preload
@Table("AO_DELETEDLOG")
public interface DeleteLogAO extends Entity {

    String getUser();

    void setUser(String user);

    Date getDateDel();

    void setDateDel(Date date);

    Long getNumDeleted();

    void setNumDeleted(Long numDeleted);

}
