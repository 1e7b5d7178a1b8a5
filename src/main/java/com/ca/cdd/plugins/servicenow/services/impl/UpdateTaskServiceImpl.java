/*
 * Updates an existing task record in two calls. A GET on the subclass's table finds the record
 * whose number matches the task id, then a PATCH of that record by its sys_id sends the task
 * content. Every outcome, whether an exception or an error reported by the server, is returned as
 * a result rather than thrown. A lookup that finds nothing ends in a "doesn't exist" failure
 * without any PATCH being sent.
 */
package com.ca.cdd.plugins.servicenow.services.impl;

import com.ca.cdd.plugins.servicenow.services.UpdateTaskService;
import com.ca.cdd.plugins.servicenow.utils.ServiceNowPluginUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.PollableResult;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateTaskServiceImpl implements UpdateTaskService {
  private static final Logger logger = LoggerFactory.getLogger(UpdateTaskServiceImpl.class);

  @Override
  public ExternalTaskResult execute(UpdateTask updateTask) {
    logger.info("Got new \"Task\" update request");
    ExternalTaskInputs externalTaskInputs = updateTask.getExternalTaskInputs();
    try{
      // Validation runs before any request is sent, and its exceptions reach the catch blocks
      // below like any other failure.
      ServiceNowPluginUtils.validateEndpoint(externalTaskInputs);

      String sysId = getSysIdByTaskNumber(updateTask);
      // A null or empty sys_id means no matching record, so the PATCH is skipped.
      if (StringUtils.isNotEmpty(sysId)) {
        return sendUpdateTaskCall(updateTask, sysId);
      }

      return ExternalTaskResult.createResponseForFailure("Failed", "The task you are modifying doesn't exist", externalTaskInputs.getExecutionContext());

    } catch (UnknownHostException unhe) {
      logger.error("Update task execution failed", unhe);
      return ExternalTaskResult.createResponseForFailure("Internal ServiceNow Plug-in Error", "Unknown host: " + unhe.getMessage(), externalTaskInputs.getExecutionContext());
    } catch (NumberFormatException nfe) {
      logger.error("Update task execution failed", nfe);
      return ExternalTaskResult.createResponseForFailure("Internal ServiceNow Plug-in Error", "Illegal port number", externalTaskInputs.getExecutionContext());
    } catch (IllegalArgumentException iae) {
      logger.error("Update task execution failed", iae);
      // Unlike the other failures, this one is built without the execution context.
      return ExternalTaskResult.createResponseForFailure("Failed to start", iae.getMessage());
    } catch (Exception e) {
      logger.error("Update task execution failed", e);
      return ExternalTaskResult.createResponseForFailure("Internal ServiceNow Plug-in Error", e.getMessage(), externalTaskInputs.getExecutionContext());
    }
  }

  private String getSysIdByTaskNumber(UpdateTask updateTask) throws Exception {
    String taskId = updateTask.getTaskId();
    Map<String, String> urlParams = ServiceNowPluginUtils.getUrlQueryParams(taskId);

    JSONObject statusResponse = ServiceNowPluginUtils.executeGetRequest(updateTask.getExternalTaskInputs(), "/api/now/table", updateTask.getTableName(), urlParams);
    return extractSysIdFromResponse(updateTask.getTaskType(), taskId, statusResponse);
  }

  /**
   * Reads sys_id from the last element of the result array. It returns null when the array is
   * missing or empty, when that last row is empty, or when its sys_id is empty. If the lookup
   * returns two rows, the second row's sys_id is used.
   */
  private String extractSysIdFromResponse(String taskType, String taskId, JSONObject statusResponse) {
    JSONArray result = (JSONArray) statusResponse.get("result");
    if (ServiceNowPluginUtils.isEmpty(result)) {
      return null;
    }

    logger.debug("result = [{}]", result);
    JSONObject lastResult = (JSONObject) result.get(result.size() - 1);

    if (ServiceNowPluginUtils.isEmpty(lastResult)) {
      return null;
    }

    String sysId = (String) lastResult.get("sys_id");
    if (!ServiceNowPluginUtils.isEmpty(sysId)) {
      logger.debug("{} [{}] was found, got sys_id [{}]", taskType, taskId, sysId);
      return sysId;
    } else {
      logger.debug("{} [{}] not found", taskType, taskId);
      return null;
    }
  }

  private ExternalTaskResult sendUpdateTaskCall(UpdateTask updateTask, String sysId) throws Exception {
    HttpEntity processHttpEntity = ServiceNowPluginUtils.createHttpEntity(updateTask.getTaskContent());

    Map<String, String> urlParams = new HashMap<>();
    // Asks the server to return only sys_id in the PATCH response, which is the only field
    // getExternalTaskResult inspects.
    urlParams.put("sysparm_fields", "sys_id");

    // The record path is the table name, a slash, and the sys_id found by the lookup, such as
    // change_task/ followed by that id.
    JSONObject statusResponse = ServiceNowPluginUtils.executePatchRequest(updateTask.getExternalTaskInputs(), "/api/now/table", processHttpEntity, updateTask.getTableName() + "/" + sysId, urlParams);

    return getExternalTaskResult(updateTask, statusResponse);
  }

  /**
   * Success requires a result object that carries a sys_id. Anything else, such as an error body
   * with no result, becomes a failure built from the response's status and error fields exactly as
   * they arrive.
   */
  private ExternalTaskResult getExternalTaskResult(UpdateTask updateTask, JSONObject statusResponse) {
    logger.debug("result = [{}]", statusResponse);

    JSONObject result = (JSONObject) statusResponse.get("result");
    if (result != null) {
      String newSysId = (String) result.get("sys_id");
      if (newSysId != null) {
        return ExternalTaskResult.createResponseForFinished(PollableResult.ExecutionStatus.FINISHED.toString(), "Finished successfully, newSysId = " + newSysId);
      }
    }

    String error = (String) statusResponse.get("error");
    String status = (String) statusResponse.get("status");
    logger.error("{} failed, sys_id is missing", updateTask.getTaskType());
    return ExternalTaskResult.createResponseForFailure(status, error);
  }
}
