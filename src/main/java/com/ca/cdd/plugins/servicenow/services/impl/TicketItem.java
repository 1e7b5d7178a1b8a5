/*
 * Base for tickets that pair the task inputs with the four values the ticket services use: table
 * name, type label, ticket number and content. Each subclass supplies these four values.
 */
package com.ca.cdd.plugins.servicenow.services.impl;

import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

import java.util.Map;

public abstract class TicketItem {

  private final ExternalTaskInputs externalTaskInputs;
  private final Map<String, String> taskProperties;
  public static final String EMPTY_STRING = "";

  public TicketItem(ExternalTaskInputs externalTaskInputs) {
    this.externalTaskInputs = externalTaskInputs;
    // The property map reference is captured once here, and getTaskProperties hands out that same
    // reference for every subclass lookup.
    this.taskProperties = externalTaskInputs.getTaskProperties();
  }

  public ExternalTaskInputs getExternalTaskInputs() {
    return externalTaskInputs;
  }

  public abstract String getTableName();
  public abstract String getTicketType();
  public abstract String getTicketId();
  public abstract String getTicketContent();

  public Map<String, String> getTaskProperties() {
    return taskProperties;
  }

}
