/*
 * Checked exception holding only a message, which callers must catch or declare.
 */
package com.norrenix.jira.exceptions;

public class ForbiddenException extends Exception {

    public ForbiddenException(String errorMessage) {
        super(errorMessage);
    }
}
