/*
 * Checks the constructor rules of Endpoint and ProxyEndpoint. It covers which missing or empty url
 * and credential combinations throw and with what message, how the port is taken from the URL or
 * defaulted by scheme, and when a proxy reports itself empty or carrying credentials.
 */
package com.ca.cdd.plugins.servicenow.objects;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EndpointTest {

    @Test
    void anEndpointNeedsAUrlAndBothCredentials() {
        assertEquals("Empty Url received in endpoint",
                assertThrows(IllegalArgumentException.class, () -> new Endpoint("", "user", "pass")).getMessage());
        // A null password and an empty username give the same message.
        assertEquals("Empty username or password received in endpoint",
                assertThrows(IllegalArgumentException.class, () -> new Endpoint("http://sn", "user", null)).getMessage());
        assertEquals("Empty username or password received in endpoint",
                assertThrows(IllegalArgumentException.class, () -> new Endpoint("http://sn", "", "pass")).getMessage());
    }

    @Test
    void thePortDefaultsByProtocol() throws Exception {
        // With no port in the URL, http gives 80. The scheme is matched regardless of case, since
        // "HTTPS" gives 443.
        assertEquals(80, new Endpoint("http://sn/path", "user", "pass").getPort());
        assertEquals(443, new Endpoint("HTTPS://sn", "user", "pass").getPort());
        // An explicit port overrides the scheme default.
        assertEquals(8081, new Endpoint("http://sn:8081", "user", "pass").getPort());
        assertEquals("sn", new Endpoint("https://sn:8443/x", "user", "pass").getHostName());
        // A proxy without a url has a null port rather than a default.
        assertNull(new ProxyEndpoint(null, null, null).getPort());
    }

    @Test
    void aProxyTakesCredentialsOnlyInPairsAndWithAUrl() throws Exception {
        // Credentials without a url are refused.
        assertEquals("username / password without url received in endpoint",
                assertThrows(IllegalArgumentException.class, () -> new ProxyEndpoint("", "user", "pass")).getMessage());
        assertEquals("username and password must both exist or be missing",
                assertThrows(IllegalArgumentException.class, () -> new ProxyEndpoint("http://proxy", "user", "")).getMessage());

        ProxyEndpoint anonymous = new ProxyEndpoint("http://proxy:3128", null, null);
        // A url without credentials makes a valid, non-empty proxy.
        assertFalse(anonymous.isEmptyEndpoint());
        assertFalse(anonymous.isAuthIncluded());
        assertTrue(new ProxyEndpoint("http://proxy", "user", "pass").isAuthIncluded());
        // Empty and null count alike: an empty url, an empty user and a null password make an
        // empty proxy.
        assertTrue(new ProxyEndpoint("", "", null).isEmptyEndpoint());
    }
}
