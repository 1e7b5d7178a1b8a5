/*
 * Single-method contract that runs a task from ExternalTaskInputs and returns an
 * ExternalTaskResult.
 */
package com.ca.cdd.plugins.servicenow.services;

import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

public interface CreateChangeRequestService {
    ExternalTaskResult execute(ExternalTaskInputs taskInputs);
}
