/*
 * Base class for the controller tests. Before each test it creates a ServiceNowTableApi with fixed
 * credentials, and it stops that instance after the test. Request bodies carry endpoint properties
 * that point at the instance's URL. They are posted through a RESTEasy mock dispatcher that all
 * tests share, and each JSON reply is parsed into a map while its HTTP status is kept in a field.
 * Tests seed records and read them back with insert and find on the same instance.
 */
package com.ca.cdd.plugins.servicenow;

import com.ca.cdd.plugins.servicenow.controllers.ConnectivityController;
import com.ca.cdd.plugins.servicenow.controllers.CreateChangeRequestServiceNowController;
import com.ca.cdd.plugins.servicenow.controllers.CreateTaskServiceNowController;
import com.ca.cdd.plugins.servicenow.controllers.DynamicValuesController;
import com.ca.cdd.plugins.servicenow.controllers.ImportContentController;
import com.ca.cdd.plugins.servicenow.controllers.UpdateTaskServiceNowController;
import com.ca.cdd.plugins.servicenow.controllers.UpdateTicketServiceNowController;
import com.ca.cdd.plugins.servicenow.controllers.WaitForApprovalServiceNowController;
import com.ca.cdd.plugins.servicenow.exceptions.PluginExceptionMapper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.core.Dispatcher;
import org.jboss.resteasy.mock.MockDispatcherFactory;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.ServiceNowTableApi;

/**
 * Starts the ServiceNow stand-in for each test and calls the plug-in as the JAX-RS runtime does:
 * a JSON body posted to a resource path, answered as JSON.
 */
public abstract class PluginTestSupport {
    protected static final String USERNAME = "admin";
    protected static final String PASSWORD = "secret";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Static, so this dispatcher and the registrations in the block below are shared by every
     * subclass and every test. Only the ServiceNowTableApi instance is created per test.
     */
    private static final Dispatcher DISPATCHER = MockDispatcherFactory.createDispatcher();

    static {
        for (Class<?> resource : new Class<?>[]{ConnectivityController.class, CreateChangeRequestServiceNowController.class,
                CreateTaskServiceNowController.class, DynamicValuesController.class, ImportContentController.class,
                UpdateTaskServiceNowController.class, UpdateTicketServiceNowController.class,
                WaitForApprovalServiceNowController.class}) {
            // Per-request registration makes the runtime build a new controller instance for each
            // invoke, so controller fields do not carry over from one post to the next.
            DISPATCHER.getRegistry().addPerRequestResource(resource);
        }
        // With the mapper registered, exceptions thrown by a controller come back as a status and
        // a JSON body with a message. The 400 checks in the subclasses read that body.
        DISPATCHER.getProviderFactory().registerProvider(PluginExceptionMapper.class);
    }

    /**
     * Replaced before each test, so records inserted by one test do not show up in the next.
     */
    protected ServiceNowTableApi serviceNow;
    /** The HTTP status of the last call. */
    protected int status;

    @BeforeEach
    void startServiceNow() throws Exception {
        // These credentials match the ones endpoint() sends, so the plug-in's calls authenticate
        // unless a test changes the password.
        serviceNow = new ServiceNowTableApi(0, USERNAME, PASSWORD);
    }

    @AfterEach
    void stopServiceNow() {
        serviceNow.stop();
    }

    /**
     * POSTs the body as JSON to the path under /api and returns the JSON answer.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> post(String path, Object body) throws Exception {
        // The path is used as given, query string included (for example
        // "/dynamic-values/tags?filter=re"). Jackson serialises the body, so nested maps become
        // nested JSON objects.
        MockHttpRequest request = MockHttpRequest.post(path).contentType(MediaType.APPLICATION_JSON_TYPE)
                .content(MAPPER.writeValueAsBytes(body));
        MockHttpResponse response = new MockHttpResponse();
        DISPATCHER.invoke(request, response);
        // Kept in a field because the method returns only the parsed body. Callers must read it
        // right after the call, before the next post overwrites it.
        status = response.getStatus();
        // Every reply is parsed as a JSON object, error replies included. A body that is not a
        // JSON object makes readValue throw, and the test fails at that point.
        return MAPPER.readValue(response.getContentAsString(), Map.class);
    }

    /**
     * A task call's body: the stand-in's endpoint and the task properties given as key, value, ...
     */
    protected Map<String, Object> taskBody(String... taskProperties) {
        // For example, taskBody("changeTaskId", "CTASK404") gives {endPointProperties: {url,
        // username, password}, taskProperties: {changeTaskId: CTASK404}, executionContext:
        // {attempt: 1}}.
        Map<String, Object> body = body("taskProperties", map(taskProperties));
        body.put("executionContext", map("attempt", "1"));
        return body;
    }

    protected Map<String, Object> body() {
        Map<String, Object> body = new HashMap<>();
        body.put("endPointProperties", endpoint());
        return body;
    }

    protected Map<String, Object> body(String key, Object value) {
        Map<String, Object> body = body();
        body.put(key, value);
        return body;
    }

    protected Map<String, String> endpoint() {
        // A new map is built on each call, so a test can change the returned map (a wrong
        // password, proxy keys) without affecting later calls.
        return map("url", serviceNow.getUrl(), "username", USERNAME, "password", PASSWORD);
    }

    protected JSONObject insert(String table, String... values) {
        return serviceNow.insert(table, map(values));
    }

    protected List<JSONObject> find(String table, String... params) {
        return serviceNow.find(table, map(params));
    }

    /**
     * Reads the arguments as alternating key, value pairs: map("a", "1", "b", "2") gives {a=1,
     * b=2}. A repeated key keeps its last value. An odd count makes the loop read past the end of
     * the array and throw ArrayIndexOutOfBoundsException.
     */
    protected static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, String> outputs(Map<String, Object> result) {
        // Returns null when the reply has no outputParameters key.
        return (Map<String, String>) result.get("outputParameters");
    }
}
