/*
 * Single-method contract that executes a TicketItem update and returns an ExternalTaskResult.
 */
package com.ca.cdd.plugins.servicenow.services;

import com.ca.cdd.plugins.servicenow.services.impl.TicketItem;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

public interface UpdateTicketService {
    ExternalTaskResult execute(TicketItem ticketItem);
}
