/*
 * Exposes POST /api/content-source/contents, which passes the whole JSON
 * ExternalContentSourceInput to ContentServiceImpl and returns its response as JSON; any exception
 * from the service propagates to the JAX-RS runtime.
 */
package com.ca.cdd.plugins.servicenow.controllers;

import com.ca.cdd.plugins.servicenow.services.ContentService;
import com.ca.cdd.plugins.servicenow.services.impl.ContentServiceImpl;
import com.ca.rp.plugins.dto.model.ExternalContentSourceInput;
import com.ca.rp.plugins.dto.model.ExternalContentSourceResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("content-source")
public class ImportContentController {
    private ContentService contentService = new ContentServiceImpl();

    @POST
    @Path("contents")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ExternalContentSourceResponse getContent(ExternalContentSourceInput externalContentSourceInput) throws Exception {
        return contentService.getContent(externalContentSourceInput);
    }

}
