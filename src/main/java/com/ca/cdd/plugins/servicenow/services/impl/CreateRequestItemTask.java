/*
 * Supplies request-item settings to CreateTask: the parent is looked up by number in sc_req_item,
 * the new task goes into sc_task, and the parent number comes from the requestItemId task
 * property.
 */
package com.ca.cdd.plugins.servicenow.services.impl;

import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

public class CreateRequestItemTask extends CreateTask{

    private static final String REQUEST_ITEM_TABLE_NAME = "sc_req_item";
    private static final String PARENT_TYPE = "Request Item";
    private static final String REQUEST_ITEM_TASK_TABLE_NAME = "sc_task";
    /**
     * Unlike the table name, the field that links an sc_task record to its parent is request_item;
     * CreateTaskServiceImpl writes the parent id under this key in the request body.
     */
    private static final String PARENT_ITEM_NAME = "request_item";
    private static final String TASK_CONTENT_KEY = "requestItemTaskContent";
    private static final String PARENT_ID_KEY = "requestItemId";

    public CreateRequestItemTask(ExternalTaskInputs externalTaskInputs) {
        super(externalTaskInputs);
    }

    @Override
    public String getParentTableName() {
        return REQUEST_ITEM_TABLE_NAME;
    }

    @Override
    public String getParentType() {
        return PARENT_TYPE;
    }

    @Override
    public String getTaskTableName() {
        return REQUEST_ITEM_TASK_TABLE_NAME;
    }

    @Override
    public String getParentItemName() {
        return PARENT_ITEM_NAME;
    }

    @Override
    public String getTaskContent() {
        // A missing key yields an empty string rather than null, here and in getParentRequestId.
        return getTaskProperties().getOrDefault(TASK_CONTENT_KEY, EMPTY_STRING);
    }

    @Override
    public String getParentRequestId() {
        return getTaskProperties().getOrDefault(PARENT_ID_KEY, EMPTY_STRING);
    }
}
