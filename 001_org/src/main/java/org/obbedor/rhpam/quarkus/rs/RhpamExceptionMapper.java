/*
 * JAX-RS provider that turns a RhpamException thrown out of a resource, such as
 * FailedStepRestController, into a plain-text response.
 */
package org.obbedor.rhpam.quarkus.rs;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.obbedor.rhpam.quarkus.messaging.common.RhpamException;

/**
 * Answers a RhpamException with its status, 500 where it has none, and its message as text.
 */
@Provider
public class RhpamExceptionMapper implements ExceptionMapper<RhpamException> {

    private static final Logger log = LoggerFactory.getLogger(RhpamExceptionMapper.class);

    @Override
    public Response toResponse(RhpamException exception) {
        // An exception built without a status, e.g. new RhpamException("x"), answers 500.
        Response.Status status = exception.getStatus() != null ? exception.getStatus() : Response.Status.INTERNAL_SERVER_ERROR;
        log.warn("Request failed with {}: {}", status, exception.getMessage());
        // The body is getMessage(), which reads "code: message" when the exception has an error
        // code.
        return Response.status(status).entity(exception.getMessage()).type(MediaType.TEXT_PLAIN).build();
    }
}
