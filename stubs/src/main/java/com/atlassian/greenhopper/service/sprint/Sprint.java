// Stand-in for Jira Software's Sprint.
package com.atlassian.greenhopper.service.sprint;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Sprint {
    private final Long id;
    private final String name;
}
