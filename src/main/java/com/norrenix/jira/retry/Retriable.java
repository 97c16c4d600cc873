/*
 * A single no-argument action that RetryExecutor runs and repeats on failure.
 */
package com.norrenix.jira.retry;

import jakarta.validation.ValidationException;

@FunctionalInterface
public interface Retriable {
    void execute() throws ValidationException;
}
