// Stand-in for the host's plug-in library (com.ca.rp.plugins.dto): only what this plug-in calls.
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Map;

/**
 * The body of a task call: the endpoint's and the task's properties, and the execution context
 * that the host hands back on every poll.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ExternalTaskInputs {
    private Map<String, String> endPointProperties;
    private Map<String, String> taskProperties;
    private Map<String, String> executionContext;
    private String executionId;
    private String messageAction;

    private ExternalTaskInputs() {
    }

    public ExternalTaskInputs(Map<String, String> endPointProperties, Map<String, String> taskProperties,
                              Map<String, String> executionContext, String executionId, String messageAction) {
        this.endPointProperties = endPointProperties;
        this.taskProperties = taskProperties;
        this.executionContext = executionContext;
        this.executionId = executionId;
        this.messageAction = messageAction;
    }

    public Map<String, String> getEndPointProperties() {
        return endPointProperties;
    }

    public Map<String, String> getTaskProperties() {
        return taskProperties;
    }

    public Map<String, String> getExecutionContext() {
        return executionContext;
    }
}
