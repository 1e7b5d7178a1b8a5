/*
 * Base for task updates that pair the task inputs with the table, type label, task number and
 * content used by the update service. Each subclass supplies these four values.
 */
package com.ca.cdd.plugins.servicenow.services.impl;

import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

import java.util.Map;

public abstract class UpdateTask {

  private final ExternalTaskInputs externalTaskInputs;
  private final Map<String, String> taskProperties;
  public static final String EMPTY_STRING = "";

  public UpdateTask(ExternalTaskInputs externalTaskInputs) {
    this.externalTaskInputs = externalTaskInputs;
    // The map reference is taken once at construction, and getTaskProperties returns that same
    // reference to subclasses.
    this.taskProperties = externalTaskInputs.getTaskProperties();
  }

  public ExternalTaskInputs getExternalTaskInputs() {
    return externalTaskInputs;
  }

  public abstract String getTableName();
  public abstract String getTaskType();
  public abstract String getTaskId();
  public abstract String getTaskContent();

  public Map<String, String> getTaskProperties() {
    return taskProperties;
  }

}
