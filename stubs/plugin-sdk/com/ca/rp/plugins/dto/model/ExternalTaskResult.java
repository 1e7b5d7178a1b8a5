// Stand-in for the host's plug-in library (com.ca.rp.plugins.dto): only what this plug-in calls.
package com.ca.rp.plugins.dto.model;

import java.util.HashMap;
import java.util.Map;

public class ExternalTaskResult extends PollableResult {
    private float progress;
    private long delay;
    private Map<String, String> executionContext;
    private final Map<String, String> outputParameters = new HashMap<>();

    private ExternalTaskResult(ExecutionStatus executionStatus, String status, String message,
                               Map<String, String> executionContext) {
        super(executionStatus, status, message);
        this.executionContext = executionContext;
    }

    public static ExternalTaskResult createResponseForFinished(String status, String message) {
        return new ExternalTaskResult(ExecutionStatus.FINISHED, status, message, null);
    }

    public static ExternalTaskResult createResponseForFailure(String status, String message) {
        return createResponseForFailure(status, message, null);
    }

    public static ExternalTaskResult createResponseForFailure(String status, String message,
                                                              Map<String, String> executionContext) {
        return new ExternalTaskResult(ExecutionStatus.FAILED, status, message, executionContext);
    }

    /**
     * The host polls again after delayMs milliseconds, handing the execution context back.
     */
    public static ExternalTaskResult createResponseForRunning(String status, String message, float progress,
                                                              long delayMs, Map<String, String> executionContext) {
        ExternalTaskResult result = new ExternalTaskResult(ExecutionStatus.RUNNING, status, message, executionContext);
        result.progress = progress;
        result.delay = delayMs;
        return result;
    }

    public void setOutputParameter(String key, String value) {
        outputParameters.put(key, value);
    }
}
