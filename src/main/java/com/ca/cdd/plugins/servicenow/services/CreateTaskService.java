/*
 * Single-method contract that executes a CreateTask request and returns an ExternalTaskResult.
 */
package com.ca.cdd.plugins.servicenow.services;

import com.ca.cdd.plugins.servicenow.services.impl.CreateTask;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

public interface CreateTaskService {
	ExternalTaskResult execute(CreateTask createTask);
}
