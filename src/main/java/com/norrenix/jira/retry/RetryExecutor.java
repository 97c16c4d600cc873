/*
 * Runs an action up to a fixed number of attempts, stopping at the first success and logging each
 * failed attempt.
 */
package com.norrenix.jira.retry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryExecutor {

	private static final Logger log = LoggerFactory.getLogger(RetryExecutor.class);
	private final int maxAttempts;

	public RetryExecutor(int maxAttempts) {
		this.maxAttempts = maxAttempts;
	}

	public void execute(Retriable action) {
		int attempt = 1;
		// If maxAttempts is zero or negative the action never runs, and after the last failure the
		// method returns normally without rethrowing.
		while (attempt <= maxAttempts) {
			try {
				action.execute();
				log.info("Try no. {} successful.", attempt);
				return;
			} catch (Exception e) {
				log.warn("Try no. {} failed.", attempt);
				if (attempt == maxAttempts) {
					log.error("Maximum number of retries reached: {}", e.getMessage());
				}
				attempt++;
			}
		}
	}

}
