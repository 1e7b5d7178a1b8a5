/*
 * Exposes POST /api/create-change-request, which hands the task inputs to
 * CreateChangeRequestServiceImpl when the action query parameter is execute and otherwise replies
 * with a finished result.
 */
package com.ca.cdd.plugins.servicenow.controllers;

import com.ca.cdd.plugins.servicenow.Constants;
import com.ca.cdd.plugins.servicenow.services.CreateChangeRequestService;
import com.ca.cdd.plugins.servicenow.services.impl.CreateChangeRequestServiceImpl;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("create-change-request")
public class CreateChangeRequestServiceNowController {

    private CreateChangeRequestService createChangeRequestService = new CreateChangeRequestServiceImpl();

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ExternalTaskResult execute(@QueryParam("action") String action, ExternalTaskInputs taskInputs) {
        // equalsIgnoreCase also accepts EXECUTE and returns false for a missing action, which then
        // takes the finished branch.
        if ("execute".equalsIgnoreCase(action)) {
            return createChangeRequestService.execute(taskInputs);
        }
        else {
            // Other actions make no remote call and, unlike the other task controllers, do not
            // throw.
            return ExternalTaskResult.createResponseForFinished(Constants.FINISHED, Constants.TASK_HAS_ALREADY_FINISHED);
        }
    }
}
