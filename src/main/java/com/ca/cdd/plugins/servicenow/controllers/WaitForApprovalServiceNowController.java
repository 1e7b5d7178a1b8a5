/*
 * Handles POST /api/wait-for-approval: for the execute action it builds a RequestTicket when
 * ticketType is exactly Request, or a ChangeRequestTicket for any other or missing value. It
 * returns the result of WaitForApprovalServiceImpl for that item. Other actions are logged and
 * raise UnsupportedOperationException, and unlike the other dispatching controllers it writes no
 * debug line for the chosen type.
 */
package com.ca.cdd.plugins.servicenow.controllers;

import com.ca.cdd.plugins.servicenow.services.WaitForApprovalService;
import com.ca.cdd.plugins.servicenow.services.impl.ChangeRequestTicket;
import com.ca.cdd.plugins.servicenow.services.impl.RequestTicket;
import com.ca.cdd.plugins.servicenow.services.impl.TicketItem;
import com.ca.cdd.plugins.servicenow.services.impl.WaitForApprovalServiceImpl;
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

import static com.ca.cdd.plugins.servicenow.Constants.REQUEST_TYPE;
import static com.ca.cdd.plugins.servicenow.Constants.TICKET_TYPE;

@Path("wait-for-approval")
public class WaitForApprovalServiceNowController {
    private static final Logger logger = LoggerFactory.getLogger(WaitForApprovalServiceNowController.class);
    private WaitForApprovalService waitForApprovalService = new WaitForApprovalServiceImpl();

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ExternalTaskResult execute(@QueryParam("action") String action, ExternalTaskInputs taskInputs) {
        if ("execute".equalsIgnoreCase(action)) {
            // The type comes from the ticketType key.
            String type = taskInputs.getTaskProperties().get(TICKET_TYPE);
            TicketItem ticketItem;
            if (REQUEST_TYPE.equals(type)) {
                ticketItem = new RequestTicket(taskInputs);
            } else { // ChangeRequest
                ticketItem = new ChangeRequestTicket(taskInputs);
            }
            // Each request builds a fresh TicketItem from its own inputs, so nothing about the
            // chosen item is kept in the controller between calls.
            return waitForApprovalService.execute(ticketItem);
        } else {
            logger.error("Action '{}', is not supported", action);
            // The exception propagates out of the resource method, so the response to an unknown
            // action is decided by the JAX-RS runtime.
            throw new UnsupportedOperationException("Unsupported action " + action);
        }
    }
}
