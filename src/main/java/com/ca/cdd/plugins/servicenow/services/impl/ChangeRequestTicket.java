/*
 * TicketItem variant for change requests. It fixes the change_request table name and the "change
 * request" type label. It reads the ticket id and content from the task properties under
 * changeRequestId and changeRequestContent.
 */
package com.ca.cdd.plugins.servicenow.services.impl;

import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

public class ChangeRequestTicket extends TicketItem {
	
	private static final String CHANGE_REQUEST_TABLE_NAME = "change_request";
	private static final String CHANGE_REQUEST_TYPE = "change request";
	private static final String CHANGE_REQUEST_ID_KEY = "changeRequestId";
	private static final String CHANGE_REQUEST_CONTENT_KEY = "changeRequestContent";
	
	/**
	 * All behavior beyond the four overrides is inherited from TicketItem, which receives the task
	 * inputs here.
	 */
	public ChangeRequestTicket(ExternalTaskInputs externalTaskInputs) {
		super(externalTaskInputs);
	}
	
	@Override
	public String getTableName() {
		return CHANGE_REQUEST_TABLE_NAME;
	}

	@Override
	public String getTicketType() {
		return CHANGE_REQUEST_TYPE;
	}

	@Override
	public String getTicketId() {
		// A missing key yields an empty string, not null.
		return getTaskProperties().getOrDefault(CHANGE_REQUEST_ID_KEY, "");
	}

	@Override
	public String getTicketContent() {
		return getTaskProperties().getOrDefault(CHANGE_REQUEST_CONTENT_KEY, "");
	}
}
