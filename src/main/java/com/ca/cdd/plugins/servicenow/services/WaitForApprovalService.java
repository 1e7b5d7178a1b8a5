/*
 * Single-method contract that runs a wait-for-approval step for a TicketItem and returns an
 * ExternalTaskResult.
 */
package com.ca.cdd.plugins.servicenow.services;

import com.ca.cdd.plugins.servicenow.services.impl.TicketItem;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

public interface WaitForApprovalService {
	public ExternalTaskResult execute(TicketItem ticketItem);
}
