/*
 * Updates an existing Change or Request ticket in two calls. A GET on the ticket's table finds the
 * row whose number matches the ticket id, then a PATCH of that row by its sys_id sends the ticket
 * content. The TicketItem subclass supplies table, type label, id and content. Every exception and
 * server-side error comes back as a failure result, never as a thrown exception.
 */
package com.ca.cdd.plugins.servicenow.services.impl;

import com.ca.cdd.plugins.servicenow.services.UpdateTicketService;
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

public class UpdateTicketServiceImpl implements UpdateTicketService {
  private static final Logger logger = LoggerFactory.getLogger(UpdateTicketServiceImpl.class);

  @Override
  public ExternalTaskResult execute(TicketItem ticketItem) {
    logger.info("Got new Change/Request update ticket request");
    ExternalTaskInputs externalTaskInputs = ticketItem.getExternalTaskInputs();
    try{
      // Runs before any request is sent, so its exceptions end the call in the catch blocks below.
      ServiceNowPluginUtils.validateEndpoint(externalTaskInputs);

      String sysId = getSysIdByTicketRequest(ticketItem);
      // An empty or null sys_id skips the PATCH. For a RequestTicket the message then reads "The
      // Request you are modifying doesn't exist".
      if (StringUtils.isNotEmpty(sysId)) {
        return sendUpdateTicketCall(ticketItem, sysId);
      }

      return ExternalTaskResult.createResponseForFailure("Failed", "The " + ticketItem.getTicketType() + " you are modifying doesn't exist", externalTaskInputs.getExecutionContext());
    } catch (UnknownHostException unhe) {
      logger.error("Update Ticket execution failed", unhe);
      return ExternalTaskResult.createResponseForFailure("Internal ServiceNow Plug-in Error", "Unknown host: " + unhe.getMessage(), externalTaskInputs.getExecutionContext());
    } catch (NumberFormatException nfe) {
      // This clause has to precede the IllegalArgumentException clause, because
      // NumberFormatException is its subclass and would otherwise be unreachable, which is a
      // compile error.
      logger.error("Update Ticket execution failed", nfe);
      return ExternalTaskResult.createResponseForFailure("Internal ServiceNow Plug-in Error", "Illegal port number", externalTaskInputs.getExecutionContext());
    } catch (IllegalArgumentException iae) {
      logger.error("Update Ticket execution failed", iae);
      // This failure is built without the execution context, unlike the others in this method.
      return ExternalTaskResult.createResponseForFailure("Failed to start", iae.getMessage());
    } catch (Exception e) {
      logger.error("Update Ticket execution failed", e);
      return ExternalTaskResult.createResponseForFailure("Internal ServiceNow Plug-in Error", e.getMessage(), externalTaskInputs.getExecutionContext());
    }
  }

  private String getSysIdByTicketRequest(TicketItem ticketItem) throws Exception {
    String ticketId = ticketItem.getTicketId();
    Map<String, String> urlParams = ServiceNowPluginUtils.getUrlQueryParams(ticketId);

    JSONObject statusResponse = ServiceNowPluginUtils.executeGetRequest(ticketItem.getExternalTaskInputs(), "/api/now/table", ticketItem.getTableName(), urlParams);
    return extractSysIdFromResponse(ticketItem.getTicketType(), ticketId, statusResponse);
  }

  /**
   * Takes sys_id from the last row of the result array. It returns null if the array is missing or
   * empty, if that row is empty, or if its sys_id is null or empty. With two matching rows, the
   * second row's sys_id wins.
   */
  private String extractSysIdFromResponse(String ticketType, String ticketId, JSONObject statusResponse) {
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
    if (StringUtils.isNotEmpty(sysId)) {
      logger.debug("{} [{}] was found, got sys_id [{}]", ticketType, ticketId, sysId);
      return sysId;
    } else {
      logger.debug("{} [{}] not found", ticketType, ticketId);
      return null;
    }
  }

  private ExternalTaskResult sendUpdateTicketCall(TicketItem ticketItem, String sysId) throws Exception {
    HttpEntity httpEntity = ServiceNowPluginUtils.createHttpEntity(ticketItem.getTicketContent());

    Map<String, String> urlParams = new HashMap<>();
    // Limits the PATCH response to sys_id, which is the only field getExternalTaskResult reads on
    // success.
    urlParams.put("sysparm_fields", "sys_id");

    // Targets a single record by appending the sys_id to the table name, for example sc_request/
    // followed by the id from the lookup.
    JSONObject statusResponse = ServiceNowPluginUtils.executePatchRequest(ticketItem.getExternalTaskInputs(), "/api/now/table", httpEntity, ticketItem.getTableName() + "/" + sysId, urlParams);
    logger.debug("result = [{}]", statusResponse);
    return getExternalTaskResult(ticketItem.getTicketType(), statusResponse);
  }

  /**
   * Succeeds only when the response has a result object with a sys_id. Otherwise it returns a
   * failure built from the response's status and error fields as they are, after logging the
   * ticket type.
   */
  private ExternalTaskResult getExternalTaskResult(String ticketType, JSONObject statusResponse) {
    JSONObject result = (JSONObject) statusResponse.get("result");
    if (result != null) {
      String newSysId = (String) result.get("sys_id");
      if (newSysId != null) {
        return ExternalTaskResult.createResponseForFinished(PollableResult.ExecutionStatus.FINISHED.toString(), "Finished successfully, newSysId = " + newSysId);
      }
    }

    String error = (String) statusResponse.get("error");
    String status = (String) statusResponse.get("status");
    logger.error("{} Request failed, sys_id is missing", ticketType);
    return ExternalTaskResult.createResponseForFailure(status, error);
  }
}
