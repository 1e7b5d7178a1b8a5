/*
 * Calls the shared HttpInvokerImpl instance directly against the table API of the per-test
 * instance. It checks that good credentials return the raw response text and that a wrong password
 * throws a RuntimeException whose message starts with the status.
 */
package com.ca.cdd.plugins.servicenow.services.impl;

import com.ca.cdd.plugins.servicenow.PluginTestSupport;

import java.net.URI;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpInvokerImplTest extends PluginTestSupport {

    @Test
    void fetchesAResourceAsTextWithBasicAuth() {
        String number = insert("incident", "short_description", "Printer down").get("number").toString();
        // sysparm_fields=number limits the reply to the number field, so the whole body can be
        // compared as a string.
        URI uri = URI.create(serviceNow.getUrl() + "/api/now/table/incident?sysparm_fields=number");

        assertEquals("{\"result\":[{\"number\":\"" + number + "\"}]}",
                HttpInvokerImpl.getInstance().getResources(uri, USERNAME, PASSWORD));
        RuntimeException error = assertThrows(RuntimeException.class,
                () -> HttpInvokerImpl.getInstance().getResources(uri, USERNAME, "wrong"));
        assertTrue(error.getMessage().startsWith("401"), error.getMessage());
    }
}
