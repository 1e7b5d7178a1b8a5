/*
 * Posts endpoint properties to the connectivity resource and checks the success flag and error
 * message for four cases: good and wrong credentials, an unresolvable host with and without a
 * proxy, and a blank username.
 */
package com.ca.cdd.plugins.servicenow.controllers;

import com.ca.cdd.plugins.servicenow.PluginTestSupport;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectivityControllerTest extends PluginTestSupport {

    private Map<String, Object> connect(Map<String, String> endpoint) throws Exception {
        return post("/connectivity-test/connect", Collections.singletonMap("endPointProperties", endpoint));
    }

    @Test
    void connectsAndReportsAWrongPassword() throws Exception {
        assertEquals(true, connect(endpoint()).get("success"));

        Map<String, String> endpoint = endpoint();
        // The server refuses the wrong password, and the plug-in puts the HTTP status into its
        // error message.
        endpoint.put("password", "wrong");
        Map<String, Object> result = connect(endpoint);
        assertEquals(false, result.get("success"));
        assertTrue(result.get("errorMessage").toString().contains("http status 401"), result.toString());
    }

    @Test
    void reachesAnUnresolvableHostOnlyThroughTheProxy() throws Exception {
        Map<String, String> endpoint = endpoint();
        // The .invalid top-level domain is reserved and does not resolve, so the direct call fails
        // at name lookup.
        endpoint.put("url", "http://servicenow.invalid");
        Map<String, Object> direct = connect(endpoint);
        assertEquals(false, direct.get("success"));
        assertTrue(direct.get("errorMessage").toString().startsWith("unknown host : servicenow.invalid"), direct.toString());

        // With the proxy set to the local instance's URL, the request for the unresolvable host
        // goes through the proxy and succeeds.
        endpoint.put("proxyUrl", serviceNow.getUrl());
        assertEquals(true, connect(endpoint).get("success"));

        endpoint.remove("proxyUrl");
        // useProxy "true" without a proxyUrl is reported in the reply's errorMessage.
        endpoint.put("useProxy", "true");
        assertEquals("Proxy url property is missing", connect(endpoint).get("errorMessage"));
    }

    @Test
    void rejectsAnEmptyUsernameBeforeAnyCall() throws Exception {
        Map<String, String> endpoint = endpoint();
        // A username made only of a space counts as empty.
        endpoint.put("username", " ");
        assertEquals("Empty username or password received in endpoint", connect(endpoint).get("errorMessage"));
    }
}
