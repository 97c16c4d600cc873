// Stand-in for Jira's custom field Option.
package com.atlassian.jira.issue.customfields.option;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Option {
    private final Long optionId;
    private final String value;
}
