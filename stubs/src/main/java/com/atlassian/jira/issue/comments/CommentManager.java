// Stand-in for Jira's CommentManager.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface CommentManager {
    List<Comment> getComments(Issue issue);

    Comment create(Issue issue, ApplicationUser author, String body, boolean dispatchEvent);
}
