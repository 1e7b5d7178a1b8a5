/*
 * Handles POST /api/update-change-task: for the execute action, in any letter case, it reads the
 * taskType task property. It wraps the inputs in UpdateRequestItemTask when that value equals
 * Request Item and in UpdateChangeRequestTask otherwise, then returns what UpdateTaskServiceImpl
 * produces for it. Other actions, a missing one included, are logged and raise
 * UnsupportedOperationException.
 */
package com.ca.cdd.plugins.servicenow.controllers;

import com.ca.cdd.plugins.servicenow.services.UpdateTaskService;
import com.ca.cdd.plugins.servicenow.services.impl.UpdateChangeRequestTask;
import com.ca.cdd.plugins.servicenow.services.impl.UpdateRequestItemTask;
import com.ca.cdd.plugins.servicenow.services.impl.UpdateTask;
import com.ca.cdd.plugins.servicenow.services.impl.UpdateTaskServiceImpl;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ca.cdd.plugins.servicenow.Constants.REQUEST_ITEM_TYPE;
import static com.ca.cdd.plugins.servicenow.Constants.TASK_TYPE;

@Path("update-change-task")
public class UpdateTaskServiceNowController {
    private static final Logger logger = LoggerFactory.getLogger(UpdateTaskServiceNowController.class);
    private UpdateTaskService updateTaskService = new UpdateTaskServiceImpl();

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ExternalTaskResult execute(@QueryParam("action") String action, ExternalTaskInputs taskInputs) {
        if ("execute".equalsIgnoreCase(action)) {
            // Reads the taskType key, while task creation reads ticketType.
            String type = taskInputs.getTaskProperties().get(TASK_TYPE);
            logger.debug("Start to update task '{}'", type);
            UpdateTask updateTask;
            // A null or differently spelled type, such as "request item", takes the change request
            // branch.
            if (REQUEST_ITEM_TYPE.equals(type)) {
                updateTask = new UpdateRequestItemTask(taskInputs);
            } else {
                updateTask = new UpdateChangeRequestTask(taskInputs);
            }
            // The controller only picks the class; the service handles either kind through the
            // shared UpdateTask type.
            return updateTaskService.execute(updateTask);
        } else {
            logger.error("Action '{}', is not supported", action);
            throw new UnsupportedOperationException("Unsupported action " + action);
        }
    }
}
