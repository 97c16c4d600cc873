/*
 * Turns an exception into a REST response carrying its message: ForbiddenException gives 403,
 * ValidationException 400 and any other exception 500, with subclasses taking their parent's
 * status.
 */
package com.norrenix.jira.handler;

import com.norrenix.jira.exceptions.ForbiddenException;

import jakarta.validation.ValidationException;
import jakarta.ws.rs.core.Response;

public class RestExceptionHandler {

    private RestExceptionHandler() {
    }

    public static Response buildException(Exception e) {
        Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
        if (e instanceof ForbiddenException) {
            status = Response.Status.FORBIDDEN;
        } else if (e instanceof ValidationException) {
            status = Response.Status.BAD_REQUEST;
        }
        // A null message gives a response with no entity.
        return Response.status(status).entity(e.getMessage()).build();
    }
}
