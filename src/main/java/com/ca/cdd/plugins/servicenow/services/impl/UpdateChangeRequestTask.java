/*
 * Binds a task update to the change_task table under the label "Request Change Task". It takes the
 * task number from the changeTaskId property and the PATCH body from changeTaskContent.
 */
package com.ca.cdd.plugins.servicenow.services.impl;

import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

public class UpdateChangeRequestTask extends UpdateTask {
  private static final String TASK_TABLE_NAME = "change_task";
  private static final String TASK_TYPE = "Request Change Task";
  private static final String CHANGE_TASK_ID_KEY = "changeTaskId";
  private static final String CHANGE_TASK_CONTENT_KEY = "changeTaskContent";

  public UpdateChangeRequestTask(ExternalTaskInputs externalTaskInputs) {
    super(externalTaskInputs);
  }

  @Override
  public String getTableName() {
    return TASK_TABLE_NAME;
  }

  @Override
  public String getTaskType() {
    return TASK_TYPE;
  }

  /**
   * An absent key gives the empty string, not null, so getTaskId and getTaskContent never return
   * null because of a missing property.
   */
  @Override
  public String getTaskId() {
    return getTaskProperties().getOrDefault(CHANGE_TASK_ID_KEY, EMPTY_STRING);
  }

  @Override
  public String getTaskContent() {
    return getTaskProperties().getOrDefault(CHANGE_TASK_CONTENT_KEY, EMPTY_STRING);
  }
}
