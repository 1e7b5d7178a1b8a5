/*
 * Single-method contract that executes an UpdateTask request and returns an ExternalTaskResult.
 */
package com.ca.cdd.plugins.servicenow.services;

import com.ca.cdd.plugins.servicenow.services.impl.UpdateTask;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

public interface UpdateTaskService {
    public ExternalTaskResult execute(UpdateTask request);
}
