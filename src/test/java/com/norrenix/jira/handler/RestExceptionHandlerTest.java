/*
 * Checks how buildException maps exceptions to responses: ForbiddenException gives 403 with its
 * message as the body, ValidationException gives 400, and an IllegalStateException gives 500.
 */
package com.norrenix.jira.handler;

import com.norrenix.jira.exceptions.ForbiddenException;
import jakarta.validation.ValidationException;
import jakarta.ws.rs.core.Response;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RestExceptionHandlerTest {

    @Test
    void answersForbiddenBadRequestOrServerErrorWithTheMessage() {
        Response forbidden = RestExceptionHandler.buildException(new ForbiddenException("no"));
        assertEquals(403, forbidden.getStatus());
        assertEquals("no", forbidden.getEntity());
        assertEquals(400, RestExceptionHandler.buildException(new ValidationException("bad")).getStatus());
        assertEquals(500, RestExceptionHandler.buildException(new IllegalStateException("broken")).getStatus());
    }
}
