/*
 * Posts task bodies with action=execute to the create and update task resources. It checks the
 * reply's execution status against the records left in the change_task and sc_task tables. The
 * value "Request Item" switches to the sc_task table and its property names; the create resource
 * reads it from ticketType and the update resource from taskType. An unknown parent or task comes
 * back as a FAILED execution, while an unsupported action answers 400 on each of the four
 * endpoints tried.
 */
package com.ca.cdd.plugins.servicenow.controllers;

import com.ca.cdd.plugins.servicenow.PluginTestSupport;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Creating and updating change tasks and request item tasks.
 */
class TaskControllersTest extends PluginTestSupport {

    @Test
    void createsAChangeTaskUnderItsChangeRequest() throws Exception {
        // An insert with no values still yields a generated number, which is used as the parent
        // reference.
        String changeRequest = insert("change_request").get("number").toString();

        // changeTaskContent is a JSON string of the fields to set on the new task.
        Map<String, Object> result = post("/create-change-task?action=execute", taskBody("changeRequestId", changeRequest,
                "changeTaskContent", "{\"short_description\": \"Smoke test\"}"));

        assertEquals("FINISHED", result.get("executionStatus"), result.toString());
        List<JSONObject> tasks = find("change_task");
        assertEquals(1, tasks.size());
        // The changeTaskId output holds the new task's number.
        assertEquals(tasks.get(0).get("number"), outputs(result).get("changeTaskId"));
        // The parent is stored on the task as the number that was sent.
        assertEquals(changeRequest, tasks.get(0).get("change_request"));
        assertEquals("Smoke test", tasks.get(0).get("short_description"));
    }

    @Test
    void createsARequestItemTaskUnderItsRequestItem() throws Exception {
        String requestItem = insert("sc_req_item").get("number").toString();

        // Request item tasks use requestItemId and requestItemTaskContent, but the new task's
        // number still comes back under changeTaskId.
        Map<String, Object> result = post("/create-change-task?action=execute", taskBody("ticketType", "Request Item",
                "requestItemId", requestItem, "requestItemTaskContent", "{\"short_description\": \"Provision\"}"));

        assertEquals("FINISHED", result.get("executionStatus"), result.toString());
        List<JSONObject> tasks = find("sc_task");
        assertEquals(1, tasks.size());
        assertEquals(tasks.get(0).get("number"), outputs(result).get("changeTaskId"));
        assertEquals(requestItem, tasks.get(0).get("request_item"));
        // No change task is created alongside the request item task.
        assertTrue(find("change_task").isEmpty());
    }

    @Test
    void createsNoTaskUnderAParentThatDoesNotExist() throws Exception {
        // CHG404 is not in the table, so the run fails and no task is left behind.
        Map<String, Object> result = post("/create-change-task?action=execute", taskBody("changeRequestId", "CHG404",
                "changeTaskContent", "{}"));

        assertEquals("FAILED", result.get("executionStatus"));
        assertTrue(result.get("message").toString().contains("doesn't exist"));
        assertTrue(find("change_task").isEmpty());
    }

    @Test
    void updatesAChangeTaskAndARequestItemTask() throws Exception {
        String changeTask = insert("change_task", "state", "1").get("number").toString();
        String requestItemTask = insert("sc_task", "state", "1").get("number").toString();

        Map<String, Object> changed = post("/update-change-task?action=execute", taskBody("changeTaskId", changeTask,
                "changeTaskContent", "{\"state\": \"3\"}"));
        // The update resource chooses the table from taskType; the create resource reads
        // ticketType instead.
        Map<String, Object> requested = post("/update-change-task?action=execute", taskBody("taskType", "Request Item",
                "requestItemTaskId", requestItemTask, "requestItemTaskContent", "{\"state\": \"4\"}"));

        assertEquals("FINISHED", changed.get("executionStatus"), changed.toString());
        assertEquals("FINISHED", requested.get("executionStatus"), requested.toString());
        // Each table was seeded with one record, so get(0) is the updated one.
        assertEquals("3", find("change_task").get(0).get("state"));
        assertEquals("4", find("sc_task").get(0).get("state"));
    }

    @Test
    void updatingAnUnknownTaskFails() throws Exception {
        Map<String, Object> result = post("/update-change-task?action=execute", taskBody("changeTaskId", "CTASK404",
                "changeTaskContent", "{\"state\": \"3\"}"));

        assertEquals("FAILED", result.get("executionStatus"));
        assertEquals("The task you are modifying doesn't exist", result.get("message"));
    }

    @Test
    void anUnsupportedActionOnTheTaskEndpointsAnswers400() throws Exception {
        // The four endpoints reject the action the same way, with a message that names the action
        // received.
        for (String path : new String[]{"/create-change-task", "/update-change-task", "/update-change-request", "/wait-for-approval"}) {
            // An empty taskProperties map is enough, because the 400 comes from the action alone.
            Map<String, Object> error = post(path + "?action=cancel", taskBody());

            assertEquals(400, status, path);
            assertEquals("Unsupported action cancel", error.get("message"), path);
        }
    }
}
