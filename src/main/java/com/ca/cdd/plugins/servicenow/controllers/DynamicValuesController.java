/*
 * Serves five POST endpoints under /api/dynamic-values (item-types, categories, priorities,
 * assignment-groups and tags). Each passes the JSON body, the filter query parameter and the
 * max_results query parameter straight to the matching DynamicValuesServiceImpl method and returns
 * its output. The controller adds no logic of its own; filtering and limiting are left to the
 * service.
 */
package com.ca.cdd.plugins.servicenow.controllers;

import com.ca.cdd.plugins.servicenow.services.DynamicValuesService;
import com.ca.cdd.plugins.servicenow.services.impl.DynamicValuesServiceImpl;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.DynamicValuesOutput;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import static com.ca.cdd.plugins.servicenow.Constants.FILTER_KEY;
import static com.ca.cdd.plugins.servicenow.Constants.MAX_RESULTS;

@Path("dynamic-values")
public class DynamicValuesController {
    private DynamicValuesService dynamicValuesService = new DynamicValuesServiceImpl();

    /**
     * An absent filter arrives as the empty string through DefaultValue, but max_results is a
     * primitive int with no default, so leaving it out passes 0 to the service; a non-numeric
     * value fails conversion before the method runs.
     */
    @POST
    @Path("item-types")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public DynamicValuesOutput getItemTypes(DynamicValuesInput dynamicValuesInput, @QueryParam(FILTER_KEY) @DefaultValue("") String filter,
                                            @QueryParam(MAX_RESULTS) int maxResult) throws Exception{
        return dynamicValuesService.getItemTypes(dynamicValuesInput, filter, maxResult);
    }

    @POST
    @Path("categories")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public DynamicValuesOutput getCategories(DynamicValuesInput dynamicValuesInput, @QueryParam(FILTER_KEY) @DefaultValue("") String filter,
                                             @QueryParam(MAX_RESULTS) int maxResult) throws Exception {
        return dynamicValuesService.getCategories(dynamicValuesInput, filter, maxResult);
    }

    @POST
    @Path("priorities")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public DynamicValuesOutput getPriorities(DynamicValuesInput dynamicValuesInput, @QueryParam(FILTER_KEY) @DefaultValue("") String filter,
                                             @QueryParam(MAX_RESULTS) int maxResult) throws Exception {
        return dynamicValuesService.getPriorities(dynamicValuesInput, filter, maxResult);
    }

    @POST
    @Path("assignment-groups")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public DynamicValuesOutput getAssignmentGroups(DynamicValuesInput dynamicValuesInput, @QueryParam(FILTER_KEY) @DefaultValue("") String filter,
                                                   @QueryParam(MAX_RESULTS) int maxResult) throws Exception {
        return dynamicValuesService.getAssignmentGroups(dynamicValuesInput, filter, maxResult);
    }

    /**
     * Like the other endpoints, any exception from the service propagates through the throws
     * clause rather than being turned into an empty output here.
     */
    @POST
    @Path("tags")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public DynamicValuesOutput getTags(DynamicValuesInput dynamicValuesInput, @QueryParam(FILTER_KEY) @DefaultValue("") String filter,
                                       @QueryParam(MAX_RESULTS)int maxResult) throws Exception {
        return dynamicValuesService.getTags(dynamicValuesInput, filter, maxResult);
    }

}
