/*
 * Active Objects upgrade to model version 4. It migrates the deleted-issue table, then back-fills
 * each record's millisecond deletion time from its deletion date.
 */
package com.norrenix.jira.wdmi.upgrade;

import com.norrenix.jira.ao.DeletedIssueAO;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

public class DBUpgradeTaskIssueDateToMS implements ActiveObjectsUpgradeTask {
    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("4");
    }


    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects activeObjects) {

        // Migrating first makes sure the millisecond column exists before any row is read or
        // written.
        activeObjects.migrate(DeletedIssueAO.class);
        DeletedIssueAO[] deleted_issues = activeObjects.find(DeletedIssueAO.class);

        for(DeletedIssueAO deleted_issue : deleted_issues) {

            // fill in the millisecond timestamp from the deletion date where it is still unset
            if (deleted_issue.getDateDelMiliseconds() == 0) {
                deleted_issue.setDateDelMiliseconds(deleted_issue.getDateDel().getTime());
                // Only rows that were filled in are saved; rows already holding a nonzero value
                // stay untouched.
                deleted_issue.save();
            }

        }
    }


}
