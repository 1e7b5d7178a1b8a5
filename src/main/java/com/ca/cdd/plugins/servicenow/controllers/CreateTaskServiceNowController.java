/*
 * Handles POST /api/create-change-task: for the execute action it picks a task creator from the
 * ticketType task property and returns what CreateTaskServiceImpl produces for it. Request Item
 * builds a CreateRequestItemTask, and every other value, null included, builds a
 * CreateChangeRequestTask, both from the same inputs. Any other action is logged and rejected with
 * an exception.
 */
package com.ca.cdd.plugins.servicenow.controllers;

import com.ca.cdd.plugins.servicenow.services.CreateTaskService;
import com.ca.cdd.plugins.servicenow.services.impl.CreateChangeRequestTask;
import com.ca.cdd.plugins.servicenow.services.impl.CreateRequestItemTask;
import com.ca.cdd.plugins.servicenow.services.impl.CreateTask;
import com.ca.cdd.plugins.servicenow.services.impl.CreateTaskServiceImpl;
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
import static com.ca.cdd.plugins.servicenow.Constants.TICKET_TYPE;

@Path("create-change-task")
public class CreateTaskServiceNowController {
    private static final Logger logger = LoggerFactory.getLogger(CreateTaskServiceNowController.class);
    private CreateTaskService createTaskService = new CreateTaskServiceImpl();

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ExternalTaskResult execute(@QueryParam("action") String action, ExternalTaskInputs taskInputs) {
        if ("execute".equalsIgnoreCase(action)) {
            // The kind of task is read from the ticketType key, not taskType as in the update
            // controller.
            String type = taskInputs.getTaskProperties().get(TICKET_TYPE);
            logger.debug("Start to create task from type '{}'", type);

            CreateTask createTask;

            // Calling equals on the constant keeps a missing ticketType from throwing; it simply
            // falls to the change request branch.
            if (REQUEST_ITEM_TYPE.equals(type)) {
                createTask = new CreateRequestItemTask(taskInputs);
            } else { // ChangeRequestTask
                createTask = new CreateChangeRequestTask(taskInputs);
            }

            return createTaskService.execute(createTask);
        } else {
            logger.error("Action '{}', is not supported", action);
            // The create-change-request endpoint answers other actions with a finished result, but
            // this one throws and leaves the response to the JAX-RS runtime's exception handling.
            throw new UnsupportedOperationException("Unsupported action " + action);
        }
    }
}
