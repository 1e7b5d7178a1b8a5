/*
 * JAX-RS provider that catches every Exception that escapes a resource. It logs the message and
 * stack trace, then answers with HTTP 400 and a PluginErrorDto body that holds the UNEXPECTED code
 * and the exception's message. The status is 400 whatever the exception's cause.
 */
package com.ca.cdd.plugins.servicenow.exceptions;

import com.ca.rp.plugins.dto.error.ErrorCode;
import com.ca.rp.plugins.dto.error.PluginErrorDto;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class PluginExceptionMapper implements ExceptionMapper<Exception> {
    private static final Logger log = LoggerFactory.getLogger(PluginExceptionMapper.class);

    @Override
    public Response toResponse(Exception exception) {
        log.error("ExceptionMapper caught an exception: [{}]", exception.getMessage(), exception);
        final PluginErrorDto errorDto = new PluginErrorDto(ErrorCode.UNEXPECTED, exception.getMessage());
        return Response.status(Response.Status.BAD_REQUEST).entity(errorDto).build();
    }
}
