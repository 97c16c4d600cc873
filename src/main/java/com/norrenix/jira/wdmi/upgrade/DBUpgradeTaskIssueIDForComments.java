package com.norrenix.jira.wdmi.upgrade;

import com.norrenix.jira.ao.CommentAO;
import com.norrenix.jira.ao.DeletedIssueAO;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import net.java.ao.Query;

public class DBUpgradeTaskIssueIDForComments implements ActiveObjectsUpgradeTask {
    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("3");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects activeObjects) {

        activeObjects.migrate(CommentAO.class); // create or update the table schema
        activeObjects.migrate(DeletedIssueAO.class);

        DeletedIssueAO[] deleted_issues = activeObjects.find(DeletedIssueAO.class);

        // copy the issue id of each deleted issue to its comments
        for(DeletedIssueAO deleted_issue : deleted_issues) {

            CommentAO[] comments = activeObjects.find(CommentAO.class, "DELETED_ISSUE = ?", deleted_issue.getKey());

            for(CommentAO comment : comments) {
                comment.setIssueId(deleted_issue.getIssueId());
                comment.save();
            }
        }

        // comments that could not be linked to an issue are removed
        CommentAO[] comments_to_mark_for_delete = activeObjects.find(CommentAO.class, Query.select().where("ISSUE_ID IS NULL"));

        activeObjects.delete(comments_to_mark_for_delete);
    }
}
