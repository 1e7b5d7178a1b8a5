/*
 * Exercises the change request and request resources the same way as the task tests. Each test
 * posts a task body with an action and reads executionStatus, message, outputs, delay or
 * executionContext from the reply, then checks the stored records. Creation combines the JSON
 * content with the shortDescription property. Updates find the ticket by number. Wait-for-approval
 * compares a status field with a required status, and either finishes or asks to be called again
 * after a delay.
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
 * Creating and updating change requests and requests, and waiting for their approval.
 */
class TicketControllersTest extends PluginTestSupport {

    @Test
    void createsAChangeRequestWithTheContentAndShortDescription() throws Exception {
        // The JSON content also sets short_description, but the record ends up with the
        // shortDescription property's value, so that property overrides the content.
        Map<String, Object> result = post("/create-change-request?action=execute", taskBody("shortDescription", "Deploy 1.2",
                "changeRequestContent", "{\"category\": \"Software\", \"short_description\": \"replaced\"}"));

        assertEquals("FINISHED", result.get("executionStatus"), result.toString());
        List<JSONObject> records = find("change_request");
        assertEquals(1, records.size());
        assertEquals(records.get(0).get("number"), outputs(result).get("changeRequestId"));
        assertEquals("Software", records.get(0).get("category"));
        assertEquals("Deploy 1.2", records.get(0).get("short_description"));
    }

    @Test
    void anotherActionOnChangeRequestCreationFinishesWithoutACall() throws Exception {
        // An action other than execute on change request creation finishes with a message instead
        // of answering 400 as the task endpoints do.
        Map<String, Object> result = post("/create-change-request?action=cancel", taskBody("shortDescription", "Deploy"));

        assertEquals("FINISHED", result.get("executionStatus"));
        assertEquals("Task has already finished", result.get("message"));
        // No change request was created for the cancel action.
        assertTrue(find("change_request").isEmpty());
    }

    @Test
    void updatesAChangeRequestAndARequest() throws Exception {
        String changeRequest = insert("change_request", "state", "-5").get("number").toString();
        String request = insert("sc_request", "state", "1").get("number").toString();

        Map<String, Object> changed = post("/update-change-request?action=execute", taskBody("changeRequestId", changeRequest,
                "changeRequestContent", "{\"state\": \"-3\"}"));
        // Request updates use ticketType "Request", requestId and requestContent. Every field of
        // the content is written, comments included.
        Map<String, Object> requested = post("/update-change-request?action=execute", taskBody("ticketType", "Request",
                "requestId", request, "requestContent", "{\"state\": \"2\", \"comments\": \"approved\"}"));

        assertEquals("FINISHED", changed.get("executionStatus"), changed.toString());
        assertEquals("FINISHED", requested.get("executionStatus"), requested.toString());
        assertEquals("-3", find("change_request").get(0).get("state"));
        assertEquals("2", find("sc_request").get(0).get("state"));
        assertEquals("approved", find("sc_request").get(0).get("comments"));
    }

    @Test
    void updatingAnUnknownRequestFails() throws Exception {
        Map<String, Object> result = post("/update-change-request?action=execute", taskBody("ticketType", "Request",
                "requestId", "REQ404", "requestContent", "{}"));

        assertEquals("FAILED", result.get("executionStatus"));
        // The message names the ticket kind, "Request" here.
        assertEquals("The Request you are modifying doesn't exist", result.get("message"));
    }

    @Test
    void waitForApprovalFinishesOnTheDisplayValueOrTheValue() throws Exception {
        // The choice label "Authorize" for state -3 lets the first wait match on the display
        // value.
        insert("sys_choice", "name", "change_request", "element", "state", "value", "-3", "label", "Authorize");
        String changeRequest = insert("change_request", "state", "-3").get("number").toString();
        insert("sys_choice", "name", "sc_request", "element", "state", "value", "2", "label", "Approved");
        String request = insert("sc_request", "state", "2").get("number").toString();

        // statusField "State" and requiredStatus "authorize" differ in case from the field name
        // and the label, yet the wait finishes, so both comparisons ignore case.
        Map<String, Object> byLabel = post("/wait-for-approval?action=execute", taskBody("changeRequestId", changeRequest,
                "statusField", "State", "requiredStatus", "authorize", "pollInterval", "30"));
        // Here requiredStatus "2" matches the stored value directly.
        Map<String, Object> byValue = post("/wait-for-approval?action=execute", taskBody("ticketType", "Request",
                "requestId", request, "statusField", "state", "requiredStatus", "2", "pollInterval", "30"));

        assertEquals("FINISHED", byLabel.get("executionStatus"), byLabel.toString());
        assertEquals("FINISHED", byValue.get("executionStatus"), byValue.toString());
    }

    @Test
    void waitForApprovalRunsOnWithADelayOfTenSecondsAtLeast() throws Exception {
        String changeRequest = insert("change_request", "state", "-4").get("number").toString();

        // State -4 differs from the required -3, so the run stays RUNNING and asks to be called
        // again.
        Map<String, Object> shortPoll = post("/wait-for-approval?action=execute", taskBody("changeRequestId", changeRequest,
                "statusField", "state", "requiredStatus", "-3", "pollInterval", "5"));
        Map<String, Object> longPoll = post("/wait-for-approval?action=execute", taskBody("changeRequestId", changeRequest,
                "statusField", "state", "requiredStatus", "-3", "pollInterval", "30"));

        assertEquals("RUNNING", shortPoll.get("executionStatus"), shortPoll.toString());
        // delay is in milliseconds. pollInterval 5 is raised to the 10-second minimum, giving
        // 10000, while 30 gives 30000.
        assertEquals(10000, shortPoll.get("delay"));
        assertEquals(30000, longPoll.get("delay"));
        // The execution context comes back with attempt still "1", as it was sent.
        assertEquals("1", ((Map<?, ?>) longPoll.get("executionContext")).get("attempt"));
    }

    @Test
    void waitForApprovalFailsOnAnUnknownNumberAFieldOrAPollInterval() throws Exception {
        String changeRequest = insert("change_request", "state", "-4").get("number").toString();

        // CHG404 is not in the table, so the lookup by number fails.
        Map<String, Object> unknown = post("/wait-for-approval?action=execute", taskBody("changeRequestId", "CHG404",
                "statusField", "state", "requiredStatus", "-3", "pollInterval", "30"));
        // The seeded record has no "approval" field, so the status field lookup fails.
        Map<String, Object> noField = post("/wait-for-approval?action=execute", taskBody("changeRequestId", changeRequest,
                "statusField", "approval", "requiredStatus", "-3", "pollInterval", "30"));
        // "soon" is not a number, so reading the poll interval fails.
        Map<String, Object> badInterval = post("/wait-for-approval?action=execute", taskBody("changeRequestId", changeRequest,
                "statusField", "state", "requiredStatus", "-3", "pollInterval", "soon"));

        assertEquals("Request id does not exist", unknown.get("message"));
        assertEquals("Field \"approval\" not found in request table", noField.get("message"));
        assertEquals("FAILED", badInterval.get("executionStatus"));
        assertTrue(badInterval.get("message").toString().startsWith("Illegal Poll Interval"));
    }
}
