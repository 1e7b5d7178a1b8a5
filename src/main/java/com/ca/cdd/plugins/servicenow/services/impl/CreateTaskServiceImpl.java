/*
 * Creates a ServiceNow task under an existing parent record, with table and field names supplied
 * by a CreateTask subclass. execute validates the endpoint, then looks the parent up with a GET by
 * number. Only when the parent is found does it POST the new task, whose body is the parsed task
 * content plus a reference to the parent. The reply is mapped to a finished result carrying the
 * new task number, or to a failure result. Exceptions are logged and converted to failure results
 * rather than thrown.
 */
package com.ca.cdd.plugins.servicenow.services.impl;

import com.ca.cdd.plugins.servicenow.services.CreateTaskService;
import com.ca.cdd.plugins.servicenow.utils.ServiceNowPluginUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.PollableResult;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateTaskServiceImpl implements CreateTaskService {
    private static final Logger logger = LoggerFactory.getLogger(CreateTaskServiceImpl.class);

    @Override
    public ExternalTaskResult execute(CreateTask createTask) {
        logger.info("Got new \"Create Task\" request");

        ExternalTaskInputs externalTaskInputs = createTask.getExternalTaskInputs();

        try {
            ServiceNowPluginUtils.validateEndpoint(externalTaskInputs);

            // The parent check comes first, so no task is ever posted against a parent number that
            // the lookup did not return.
            if (isParentAddingTaskToExist(createTask)) {
                return sendTaskCreationCall(createTask);
            } else {
                return ExternalTaskResult.createResponseForFailure("Failed", "The request you are adding task to doesn't exist");
            }
        } catch (UnknownHostException unhe) {
            logger.error("Send task creation call execution failed", unhe);
            return ExternalTaskResult.createResponseForFailure("Internal ServiceNow Plug-in Error", "Unknown host: " + unhe.getMessage());
        } catch (NumberFormatException nfe) {
            logger.error("Send task creation call execution failed", nfe);
            return ExternalTaskResult.createResponseForFailure("Internal ServiceNow Plug-in Error", "Illegal port number");
        } catch (IllegalArgumentException iae) {
            logger.error("Send task creation call execution failed", iae);
            return ExternalTaskResult.createResponseForFailure("Failed to start", iae.getMessage());
        } catch (Exception e) {
            logger.error("Send task creation call execution failed", e);
            return ExternalTaskResult.createResponseForFailure("Internal ServiceNow Plug-in Error", e.getMessage());
        }
    }

    /**
     * Check whether the parent request the task is added to exists.
     *
     * @param createTask
     * @return true if the parent request exists, false if not.
     * @throws Exception
     */
    private boolean isParentAddingTaskToExist(CreateTask createTask) throws Exception {
        // The parent id is the parent's number, not its sys_id, and it is matched against the
        // number field below.
        String parentId = createTask.getParentRequestId();
        Map<String, String> urlParams = getUrlQueryParams(parentId);

        JSONObject statusResponse = ServiceNowPluginUtils.executeGetRequest(createTask.getExternalTaskInputs(), "/api/now/table",
                createTask.getParentTableName(), urlParams);

        return isParentExist(createTask.getParentType(), parentId, statusResponse);
    }

    private Map<String, String> getUrlQueryParams(String parentId) {
        Map<String, String> urlParams = new HashMap<>();
        // For a parent id P the query becomes number=P; one row is enough to prove the parent
        // exists, and only its number field is returned.
        urlParams.put("sysparm_query", "number=" + parentId);
        urlParams.put("sysparm_limit", "1");
        urlParams.put("sysparm_fields", "number");
        return urlParams;
    }

    private boolean isParentExist(String parentType, String parentId, JSONObject statusResponse) {
        // A list GET returns an array under result; no row means no parent with that number.
        JSONArray result = (JSONArray) statusResponse.get("result");

        if (ServiceNowPluginUtils.isEmpty(result)) {
            return false;
        }

        logger.debug("result = [{}]", result);
        JSONObject firstResult = (JSONObject) result.get(0);

        if (ServiceNowPluginUtils.isEmpty(firstResult)) {
            return false;
        }

        String number = (String) firstResult.get("number");

        // Case-insensitive match, so a parent id typed in lower case still matches the upper-case
        // number stored on the server; a null number never matches.
        if (!parentId.equalsIgnoreCase(number)) {
            logger.debug("{} [{}] not found", parentType, parentId);
            return false;
        }
        logger.debug("{} [{}] was found", parentType, parentId);
        return true;
    }

    /**
     * Send the POST request to ServiceNow to create new task.<br>
     * Handle success and failure response.
     *
     * @param createTask - the task to create
     * @return response from ServiceNow - success or failure.
     * @throws Exception
     */
    private ExternalTaskResult sendTaskCreationCall(CreateTask createTask) throws Exception {
        // Create the HTTP-entity which contains the request payload (BODY):
        HttpEntity processHttpEntity = createHttpEntity(createTask);

        Map<String, String> urlParams = new HashMap<>();
        // Limits the reply to the two fields that getExternalTaskResult reads.
        urlParams.put("sysparm_fields", "sys_id,number");

        JSONObject statusResponse = ServiceNowPluginUtils.executePostRequest(createTask.getExternalTaskInputs(), "/api/now/table",
                processHttpEntity, createTask.getTaskTableName(), urlParams);

        logger.debug("result = [{}]", statusResponse);

        // May be null when the POST failed; getExternalTaskResult then takes the failure path.
        JSONObject result = (JSONObject) statusResponse.get("result");

        return getExternalTaskResult(statusResponse, result, createTask.getTaskIdKey());
    }

    private ExternalTaskResult getExternalTaskResult(JSONObject statusResponse, JSONObject result, String taskIdKey) {
        if (result != null) {
                String sysId = (String) result.get("sys_id");
                String taskId = (String) result.get("number");

                // Both the sys_id and the number are required; if either one is missing, the reply
                // counts as a failure.
                if (sysId != null  && taskId != null) {
                    ExternalTaskResult externalTaskResult = ExternalTaskResult.createResponseForFinished(PollableResult.ExecutionStatus.FINISHED.toString(),
                            "Finished successfully, sys_id = " + sysId + " , task id =" + taskId);

                    // The key comes from getTaskIdKey, which CreateTask fixes as changeTaskId for
                    // every parent type.
                    externalTaskResult.setOutputParameter(taskIdKey, taskId);
                    return externalTaskResult;
                }
            }

        // status and error come from the top level of the reply and may be null.
        String error = (String) statusResponse.get("error");
        String status = (String) statusResponse.get("status");
        logger.error("Create task failed, sys_id is missing");
        return ExternalTaskResult.createResponseForFailure(status, error);
    }

    /**
     * Create HttpEntity for creating a task
     *
     * @param createTask - the task to create
     * @return HttpEntity that was created
     * @throws IOException
     */
    private HttpEntity createHttpEntity(CreateTask createTask) throws PatternSyntaxException, IOException {
        String contentStr = createTask.getTaskContent();
        JSONObject reqJson = ServiceNowPluginUtils.parseServiceNowAvpField(contentStr);
        // The parser may return null, for example for empty content; an empty object keeps the
        // body valid JSON.
        reqJson = reqJson != null ? reqJson : new JSONObject();

        // Put after parsing, so the parent reference overrides any same-named field in the
        // content; for a request item this writes request_item set to the requestItemId value.
        reqJson.put(createTask.getParentItemName(), createTask.getParentRequestId());

        String jsonText =  JSONValue.toJSONString(reqJson);
        logger.debug("request body: [{}]", jsonText);
        return new StringEntity(jsonText, ContentType.APPLICATION_JSON);
    }
}
