// Stand-in for the host's plug-in library (com.ca.rp.plugins.dto): only what this plug-in calls.
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * A result the host polls: how the execution stands, with a status and a message to show.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public abstract class PollableResult {
    public enum ExecutionStatus {
        RUNNING,
        FINISHED,
        FAILED
    }

    protected ExecutionStatus executionStatus;
    protected String status;
    protected String message;

    protected PollableResult(ExecutionStatus executionStatus, String status, String message) {
        this.executionStatus = executionStatus;
        this.status = status;
        this.message = message;
    }
}
