/*
 * Runs actions through RetryExecutor. An action that throws ValidationException twice is called
 * three times under a limit of five. An action that always throws is called exactly four times
 * under a limit of four, after which execute returns without throwing.
 */
package com.norrenix.jira.retry;

import jakarta.validation.ValidationException;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RetryExecutorTest {

    @Test
    void retriesUntilTheActionSucceedsOrTheAttemptsRunOut() {
        AtomicInteger calls = new AtomicInteger();
        new RetryExecutor(5).execute(() -> {
            if (calls.incrementAndGet() < 3) {
                throw new ValidationException("not yet");
            }
        });
        assertEquals(3, calls.get());

        AtomicInteger failures = new AtomicInteger();
        new RetryExecutor(4).execute(() -> {
            failures.incrementAndGet();
            throw new ValidationException("never");
        });
        assertEquals(4, failures.get());
    }
}
