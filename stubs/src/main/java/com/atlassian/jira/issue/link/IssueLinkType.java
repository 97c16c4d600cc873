// Stand-in for Jira's IssueLinkType.
package com.atlassian.jira.issue.link;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class IssueLinkType {
    private final Long id;
    private final String name;
}
