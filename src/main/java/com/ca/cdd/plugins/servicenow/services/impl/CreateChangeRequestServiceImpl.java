/*
 * Creates a ServiceNow change request from the task inputs and turns the reply into a task result.
 * execute first prepares the endpoint and proxy settings from the endpoint properties.
 * sendChangeRequestCreationCall then builds a JSON body with createHttpEntity, POSTs it to the
 * change_request table and reads back sys_id and number. On success the change request number is
 * published as the changeRequestId output parameter. Any exception along the way is logged and
 * turned into a failure result instead of being thrown to the caller.
 */
package com.ca.cdd.plugins.servicenow.services.impl;

import com.ca.cdd.plugins.servicenow.services.CreateChangeRequestService;
import com.ca.cdd.plugins.servicenow.utils.ServiceNowPluginUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.PollableResult;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateChangeRequestServiceImpl implements CreateChangeRequestService {
    private static final Logger logger = LoggerFactory.getLogger(CreateChangeRequestServiceImpl.class);

    /**
     * Format with three placeholders, filled in order with the sys_id, the change request number
     * and the link built in sendChangeRequestCreationCall; the </br> tags split the message into
     * lines where it is shown as HTML.
     */
    private static String SUCCESSMESSAGE = "Finished successfully. </br> sys_id = [%s]. </br> change request Id = [%s]" +
            " </br> URL: [%s]";

    @Override
    public ExternalTaskResult execute(ExternalTaskInputs taskInputs) {
        logger.info("Got new \"Change Request\" creation request ");
        try {
            // Both setup calls run before any request is sent, so a bad host or port in the
            // endpoint properties surfaces here as one of the exceptions mapped below.
            ServiceNowPluginUtils.createEndpoint(taskInputs.getEndPointProperties());
            ServiceNowPluginUtils.createProxyEndpoint(taskInputs.getEndPointProperties());

            return sendChangeRequestCreationCall(taskInputs);
        } catch (UnknownHostException unhe) {
            logger.error("sendChangeRequestCreationCall execution failed", unhe);
            return ExternalTaskResult.createResponseForFailure("Internal ServiceNow Plug-in Error", "Unknown host: " + unhe.getMessage());
        } catch (NumberFormatException nfe) {
            logger.error("sendChangeRequestCreationCall execution failed", nfe);
            return ExternalTaskResult.createResponseForFailure("Internal ServiceNow Plug-in Error", "Illegal port number");
        } catch (IllegalArgumentException iae) {
            logger.error("sendChangeRequestCreationCall execution failed", iae);
            return ExternalTaskResult.createResponseForFailure("Failed to start", iae.getMessage());
        } catch (Exception e) {
            logger.error("sendChangeRequestCreationCall execution failed", e);
            return ExternalTaskResult.createResponseForFailure("Internal ServiceNow Plug-in Error", e.getMessage());
        }
    }

    /**
     * Send the POST request to ServiceNow to create new Change Request.<br>
     * Handle success and failure response.
     *
     * @param taskInputs - the task inputs
     * @return response from ServiceNow - success or failure.
     * @throws Exception
     */
    private ExternalTaskResult sendChangeRequestCreationCall(ExternalTaskInputs taskInputs) throws Exception {
        // Create the HTTP-entity which contains the request payload (BODY):
        HttpEntity processHttpEntity = createHttpEntity(taskInputs);

        Map<String, String> urlParams = new HashMap<>();
        // Limits the reply to sys_id and number, the only two fields read back below.
        urlParams.put("sysparm_fields", "sys_id,number");

        JSONObject statusResponse = ServiceNowPluginUtils.executePostRequest(taskInputs, "/api/now/table", processHttpEntity,
                "change_request", urlParams);

        logger.debug("result = [{}]", statusResponse);

        // A single-record POST reply carries the created record as an object under result; when it
        // is absent, or either field is missing, control falls through to the failure path.
        JSONObject result = (JSONObject) statusResponse.get("result");

        if (result != null) {
            String requestNumber = (String) result.get("number");
            String sysId = (String) result.get("sys_id");

            if (sysId != null && requestNumber != null) {
                String changeUrl = taskInputs.getEndPointProperties().get("url");
                // Adds a slash only when one is missing, so a base url X and X/ both yield
                // X/nav_to.do?uri=change_request.do?sys_id=S for a sys_id S.
                if (!changeUrl.endsWith("/")) {
                    changeUrl += "/";
                }
                changeUrl += "nav_to.do?uri=change_request.do?sys_id=" + sysId;
                String msg = String.format(SUCCESSMESSAGE, sysId, requestNumber, changeUrl);
                ExternalTaskResult externalTaskResult = ExternalTaskResult.createResponseForFinished(PollableResult.ExecutionStatus.FINISHED.toString(),
                        msg);
                // CreateChangeRequestTask reads this same key as the parent request id.
                externalTaskResult.setOutputParameter("changeRequestId", requestNumber);
                return externalTaskResult;
            }
        }

        // Failure path: status and error are read from the top level of the reply and may be null
        // there, and that null status and error are passed on to the failure result as they are.
        String error = (String) statusResponse.get("error");
        String status = (String) statusResponse.get("status");
        logger.error("Create Change Request failed, number is missing");
        return ExternalTaskResult.createResponseForFailure(status, error);
    }

    /**
     * Create HttpEntity for creating "Change Request"
     *
     * @param externalTaskInputs - the task inputs
     * @return HttpEntity that was created
     * @throws Exception
     */
    private HttpEntity createHttpEntity(ExternalTaskInputs externalTaskInputs) throws Exception {
        Map<String, String> taskMap = externalTaskInputs.getTaskProperties();
        String contentStr = taskMap.get("changeRequestContent");
        JSONObject reqJson = ServiceNowPluginUtils.parseServiceNowAvpField(contentStr);
        // The parser may return null, for example when the content property is missing; falling
        // back to an empty object keeps the body a valid JSON object.
        reqJson = reqJson != null ? reqJson : new JSONObject();

        // Put after parsing, so it overrides any short_description given in the content; a missing
        // shortDescription property is written as a JSON null.
        reqJson.put("short_description", taskMap.get("shortDescription"));

        String jsonText = JSONValue.toJSONString(reqJson);
        logger.debug("request body: [{}]", jsonText);
        return new StringEntity(jsonText, ContentType.APPLICATION_JSON);
    }
}
