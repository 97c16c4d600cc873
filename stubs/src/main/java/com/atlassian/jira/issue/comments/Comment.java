// Stand-in for Jira's Comment.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Comment {
    private final Issue issue;
    private final ApplicationUser authorApplicationUser;
    private final String body;
    private final Date updated;
}
