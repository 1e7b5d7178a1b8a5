/*
 * Binds a task update to the sc_task table under the label "Request Item Task". It takes the task
 * number from the requestItemTaskId property and the PATCH body from requestItemTaskContent.
 */
package com.ca.cdd.plugins.servicenow.services.impl;

import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

public class UpdateRequestItemTask extends UpdateTask {
  private static final String TASK_TABLE_NAME = "sc_task";
  private static final String TASK_TYPE = "Request Item Task";
  private static final String REQUEST_ITEM_TASK_ID_KEY = "requestItemTaskId";
  private static final String REQUEST_ITEM_TASK_CONTENT_KEY = "requestItemTaskContent";

  public UpdateRequestItemTask(ExternalTaskInputs externalTaskInputs) {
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
   * An absent key gives the empty string, not null, so neither getter returns null because of a
   * missing property.
   */
  @Override
  public String getTaskId() {
    return getTaskProperties().getOrDefault(REQUEST_ITEM_TASK_ID_KEY, EMPTY_STRING);
  }

  @Override
  public String getTaskContent() {
    return getTaskProperties().getOrDefault(REQUEST_ITEM_TASK_CONTENT_KEY, EMPTY_STRING);
  }
}
