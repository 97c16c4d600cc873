// Stand-in for Jira's ApplicationUser.
package com.atlassian.jira.user;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ApplicationUser {
    private final String key;
    private final String username;
}
