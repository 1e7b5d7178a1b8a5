/*
 * Performs one poll of a ticket's status by reading the ticket's row from its table and checking
 * whether a chosen field holds the required value. A match finishes the task. Otherwise it returns
 * a running result with a delay, so the waiting happens across repeated execute calls rather than
 * inside one call. A missing ticket or field, a bad poll interval, or any other error becomes a
 * failure result.
 */
package com.ca.cdd.plugins.servicenow.services.impl;

import com.ca.cdd.plugins.servicenow.Constants;
import com.ca.cdd.plugins.servicenow.exceptions.FieldNotFoundException;
import com.ca.cdd.plugins.servicenow.exceptions.RequestIdNotFoundException;
import com.ca.cdd.plugins.servicenow.services.WaitForApprovalService;
import com.ca.cdd.plugins.servicenow.utils.ServiceNowPluginUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.PollableResult;

import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaitForApprovalServiceImpl implements WaitForApprovalService {
  private static final Logger logger = LoggerFactory.getLogger(WaitForApprovalServiceImpl.class);

  @Override
  public ExternalTaskResult execute(TicketItem ticketItem) {
    logger.info("Got new \"Wait For Approval\" request");
    ExternalTaskInputs externalTaskInputs = ticketItem.getExternalTaskInputs();
    try{
      ServiceNowPluginUtils.validateEndpoint(externalTaskInputs);

      // The status check comes first, so pollInterval is parsed only when another poll is needed,
      // and a bad interval fails the task only at that point.
      if (isInRequestedStatus(ticketItem)) {
        return ExternalTaskResult.createResponseForFinished("SUCCESS", "Requested status was found in request");
      } else {
        // pollInterval is read in seconds, so "30" becomes 30000 ms. A missing key gives null,
        // which Long.parseLong rejects with a NumberFormatException that is reported as an illegal
        // poll interval.
        long delayMs = 1000 * Long.parseLong(externalTaskInputs.getTaskProperties().get("pollInterval"));
        // Floors the delay at Constants.DELAY_BETWEEN_TASKS_MS, so a zero or small interval still
        // waits at least that long.
        delayMs = delayMs > Constants.DELAY_BETWEEN_TASKS_MS ? delayMs : Constants.DELAY_BETWEEN_TASKS_MS;

        // Progress is always reported as 0.0, and the message records when this check ran.
        return ExternalTaskResult.createResponseForRunning(PollableResult.ExecutionStatus.RUNNING.toString(), "last check: " + new Date().toString(),
                0.0F, delayMs, externalTaskInputs.getExecutionContext());
      }
    } catch (RequestIdNotFoundException rinfe) {
      logger.error("sendChangeTaskUpdateCall execution failed", rinfe);
      return ExternalTaskResult.createResponseForFailure("FAILED",rinfe.getMessage(), externalTaskInputs.getExecutionContext());
    } catch (FieldNotFoundException fnfe) {
      logger.error("sendChangeTaskUpdateCall execution failed", fnfe);
      return ExternalTaskResult.createResponseForFailure("FAILED", fnfe.getMessage(), externalTaskInputs.getExecutionContext());
    } catch (UnknownHostException unhe) {
      logger.error("sendChangeTaskUpdateCall execution failed", unhe);
      return ExternalTaskResult.createResponseForFailure("Internal ServiceNow Plug-in Error", "Unknown host: " + unhe.getMessage(), externalTaskInputs.getExecutionContext());
    } catch (NumberFormatException nfe) {
      logger.error("sendChangeTaskUpdateCall execution failed", nfe);
      return ExternalTaskResult.createResponseForFailure("Internal ServiceNow Plug-in Error", "Illegal Poll Interval ", externalTaskInputs.getExecutionContext());
    } catch (Exception e) {
      logger.error("sendChangeTaskUpdateCall execution failed", e);
      return ExternalTaskResult.createResponseForFailure("Internal ServiceNow Plug-in Error", e.getMessage(), externalTaskInputs.getExecutionContext());
    }
  }

  private boolean isInRequestedStatus(TicketItem ticketItem) throws Exception {
    Map<String, String> taskProperties = ticketItem.getExternalTaskInputs().getTaskProperties();
    // Missing settings become empty strings. The field name is lower-cased before use, so "State"
    // queries the field state.
    String statusField = taskProperties.getOrDefault("statusField", "").toLowerCase();
    String requiredStatus = taskProperties.getOrDefault("requiredStatus", "");
    String ticketId = ticketItem.getTicketId();
    logger.debug("Got the following task parameters: statusField=[{}] , requiredStatus=[{}] , changeRequestId=[{}]", statusField, requiredStatus, ticketId);

    Map<String, String> urlParams = getUrlQueryParams(statusField, ticketId);

    JSONObject statusResponse = ServiceNowPluginUtils.executeGetRequest(ticketItem.getExternalTaskInputs(), "/api/now/table", ticketItem.getTableName(), urlParams);
    return isInRequestedStatus(statusField, requiredStatus, statusResponse);
  }

  /**
   * Throws RequestIdNotFoundException when the result array is missing or empty. Only the first
   * row is examined, which is the only row because the query sets sysparm_limit to 1.
   */
  private boolean isInRequestedStatus(String statusField, String requiredStatus, JSONObject statusResponse) throws RequestIdNotFoundException, FieldNotFoundException {
    JSONArray result = (JSONArray) statusResponse.get("result");
    if (ServiceNowPluginUtils.isEmpty(result)) {
      throw new RequestIdNotFoundException("Request id does not exist");
    }

    logger.debug("result = [{}]", result);
    JSONObject firstResult = (JSONObject) result.get(0);
    // A row without the requested field means the field was not found, and the task fails.
    if (ServiceNowPluginUtils.isEmpty(firstResult) || firstResult.get(statusField) == null) {
      throw new FieldNotFoundException("Field \"" + statusField + "\" not found in request table");
    }

    // The field is expected as an object holding both display_value and value, matching the
    // sysparm_display_value=all request.
    JSONObject currentStatus = (JSONObject) firstResult.get(statusField);

    String displayValue = (String) currentStatus.get("display_value");
    String numericValue = (String) currentStatus.get("value");

    logger.debug("Current status is [{}] , required status is [{}]", currentStatus, requiredStatus);
    // Either form may match, ignoring case: a requiredStatus of "approved" matches a display_value
    // of "Approved". An empty requiredStatus matches only an empty value.
    return requiredStatus.equalsIgnoreCase(displayValue) ||
            requiredStatus.equalsIgnoreCase(numericValue);
  }

  /**
   * Builds the lookup so it matches on number, returns at most one row, includes only the status
   * field, and carries both its display and raw values.
   */
  private Map<String, String> getUrlQueryParams(String statusField, String ticketId) {
    Map<String, String> urlParams = new HashMap<>();
    urlParams.put("sysparm_query", "number=" + ticketId);
    urlParams.put("sysparm_limit", "1");
    urlParams.put("sysparm_fields", statusField);
    urlParams.put("sysparm_display_value", "all");
    return urlParams;
  }
}
