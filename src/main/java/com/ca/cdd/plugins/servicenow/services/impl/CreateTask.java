package com.ca.cdd.plugins.servicenow.services.impl;

import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

import java.util.Map;

/**
 * Holds one task-creation request plus the table and field names that differ by parent kind.
 * CreateTaskServiceImpl uses these to check that the parent exists and to build the POST body.
 */
public abstract class CreateTask {

    /**
     * CreateChangeRequestTask and CreateRequestItemTask do not override getTaskIdKey. Both
     * therefore publish the created task number under this key.
     */
    private static final String CHANGE_TASK_ID_KEY = "changeTaskId";
    public static final String EMPTY_STRING = "";

    private final ExternalTaskInputs externalTaskInputs;

    private final Map<String, String> taskProperties;

    public CreateTask(ExternalTaskInputs externalTaskInputs) {
        this.externalTaskInputs = externalTaskInputs;
        // Later reads go through this reference, taken once at construction.
        this.taskProperties = externalTaskInputs.getTaskProperties();
    }

    public ExternalTaskInputs getExternalTaskInputs() {
        return externalTaskInputs;
    }

    public String getTaskIdKey() {
        return CHANGE_TASK_ID_KEY;
    }

    public Map<String, String> getTaskProperties() {
        return taskProperties;
    }

    /**
     * The parent table name in service now.
     * @return the parent table name
     */
    public abstract String getParentTableName();

    /**
     * The task parent type.
     * @return Request Item or Change Request
     */
    public abstract String getParentType();

    /**
     * The task table name in service now.
     * @return the task table name
     */
    public abstract String getTaskTableName();

    /**
     * The parent item name in service now.
     * @return the parent item name
     */
    public abstract String getParentItemName();

    /**
     * The task content.
     * @return the task content
     */
    public abstract String getTaskContent();

    /**
     * The parent request id.
     * @return the parent request id
     */
    public abstract String getParentRequestId();
}
