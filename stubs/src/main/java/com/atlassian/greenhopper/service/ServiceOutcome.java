// Stand-in for Jira Software's ServiceOutcome: the value a service call gives.
package com.atlassian.greenhopper.service;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ServiceOutcome<T> {
    private final T value;
}
