/*
 * Binds a ticket to the sc_request table under the type label "Request". It reads the ticket
 * number from the requestId task property and the update body from requestContent.
 */
package com.ca.cdd.plugins.servicenow.services.impl;

import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

public class RequestTicket extends TicketItem {
  private static final String REQUEST_TABLE_NAME = "sc_request";
  private static final String REQUEST_TYPE = "Request";
  private static final String REQUEST_ID_KEY = "requestId";
  private static final String REQUEST_CONTENT_KEY = "requestContent";
  public RequestTicket(ExternalTaskInputs externalTaskInputs) {
    super(externalTaskInputs);
  }

  @Override
  public String getTableName() {
    return REQUEST_TABLE_NAME;
  }

  @Override
  public String getTicketType() {
    return REQUEST_TYPE;
  }

  /**
   * A missing key yields the empty string rather than null, so neither getter returns null for an
   * absent property.
   */
  @Override
  public String getTicketId() {
    return getTaskProperties().getOrDefault(REQUEST_ID_KEY, EMPTY_STRING);
  }

  @Override
  public String getTicketContent() {
    return getTaskProperties().getOrDefault(REQUEST_CONTENT_KEY, EMPTY_STRING);
  }
}
