/*
 * Supplies change-request settings to CreateTask: the parent is looked up by number in
 * change_request, the new task goes into change_task, and the body links it to the parent through
 * a change_request field.
 */
package com.ca.cdd.plugins.servicenow.services.impl;

import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

public class CreateChangeRequestTask extends CreateTask {
    private static final String CHANGE_REQUEST_TABLE_NAME = "change_request";
    private static final String PARENT_TYPE = "Change Request";
    private static final String CHANGE_TASK_TABLE_NAME = "change_task";
    private static final String TASK_CONTENT_KEY = "changeTaskContent";
    private static final String PARENT_ID_KEY = "changeRequestId";

    public CreateChangeRequestTask(ExternalTaskInputs externalTaskInputs) {
        super(externalTaskInputs);
    }

    @Override
    public String getParentTableName() {
        return CHANGE_REQUEST_TABLE_NAME;
    }

    @Override
    public String getParentType() {
        return PARENT_TYPE;
    }

    @Override
    public String getTaskTableName() {
        return CHANGE_TASK_TABLE_NAME;
    }

    @Override
    public String getParentItemName() {
        return CHANGE_REQUEST_TABLE_NAME;
    }

    @Override
    public String getTaskContent() {
        // A missing key yields an empty string rather than null, so the caller never gets null
        // content.
        return getTaskProperties().getOrDefault(TASK_CONTENT_KEY, EMPTY_STRING);
    }

    @Override
    public String getParentRequestId() {
        // Same key under which CreateChangeRequestServiceImpl publishes the number of a newly
        // created change request.
        return getTaskProperties().getOrDefault(PARENT_ID_KEY, EMPTY_STRING);
    }
}
