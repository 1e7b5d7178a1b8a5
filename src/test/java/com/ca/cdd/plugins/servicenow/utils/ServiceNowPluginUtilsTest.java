/*
 * Checks static helpers of ServiceNowPluginUtils on their own. They cover building a ProxyEndpoint
 * from endpoint properties, accepting only 2xx response codes, turning a non-JSON body into a
 * CommunicationException, parsing JSON object fields, and stripping surrounding quotes. The body
 * test starts a JDK HttpServer on the loopback address that takes its reply status from the
 * request path, so one server can answer 200 or 201 with the same HTML page.
 */
package com.ca.cdd.plugins.servicenow.utils;

import com.ca.cdd.plugins.servicenow.objects.ProxyEndpoint;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.naming.CommunicationException;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServiceNowPluginUtilsTest {

    /**
     * A null useProxy stores a null value, which reads the same as an absent key through get.
     */
    private static Map<String, String> proxyProperties(String proxyUrl, String useProxy) {
        Map<String, String> properties = new HashMap<>();
        properties.put("proxyUrl", proxyUrl);
        properties.put("useProxy", useProxy);
        return properties;
    }

    @Test
    void aProxyIsUsedWhenItHasAUrlAndUseProxyIsAbsentOrExactlyTrue() throws Exception {
        // A url with no useProxy value uses the proxy, as does a url with exactly "true".
        assertEquals("proxy", ServiceNowPluginUtils.createProxyEndpoint(proxyProperties("http://proxy", null)).getHostName());
        assertEquals("proxy", ServiceNowPluginUtils.createProxyEndpoint(proxyProperties("http://proxy", "true")).getHostName());
        // "TRUE" is treated like "false", since the comparison is case-sensitive. The proxy is
        // then ignored rather than the call failing.
        for (String useProxy : new String[]{"false", "TRUE"}) {
            ProxyEndpoint proxy = ServiceNowPluginUtils.createProxyEndpoint(proxyProperties("http://proxy", useProxy));
            assertTrue(proxy.isEmptyEndpoint(), useProxy);
        }
        // A null url with no useProxy gives an empty proxy without an error.
        assertTrue(ServiceNowPluginUtils.createProxyEndpoint(proxyProperties(null, null)).isEmptyEndpoint());
        // An empty url with useProxy "true" is an error.
        assertEquals("Proxy url property is missing", assertThrows(IllegalArgumentException.class,
                () -> ServiceNowPluginUtils.createProxyEndpoint(proxyProperties("", "true"))).getMessage());
    }

    @Test
    void onlyTwoHundredsAreOk() {
        for (int ok : new int[]{200, 201, 204, 299}) {
            // 200 through 299 pass, and 200 and 299 show that both ends are included.
            assertDoesNotThrow(() -> ServiceNowPluginUtils.validateResponseCodeIsOk(new BasicHttpResponse(HttpVersion.HTTP_1_1, ok, "OK")));
        }
        // Just below the range (199), a redirect, a client error and a server error all throw.
        for (int failed : new int[]{199, 302, 401, 500}) {
            CommunicationException error = assertThrows(CommunicationException.class, () ->
                    ServiceNowPluginUtils.validateResponseCodeIsOk(new BasicHttpResponse(HttpVersion.HTTP_1_1, failed, "Reason")));
            // The message ends with the status code and reason phrase in brackets, for example
            // "[http status 401 Reason]".
            assertTrue(error.getMessage().endsWith("[http status " + failed + " Reason]"), error.getMessage());
        }
    }

    @Test
    void aBodyThatIsNotJsonFailsAndIsCalledSleepingOnlyOn200() throws Exception {
        // Port 0 lets the system pick a free port, and the actual port is read back from
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html>Instance hibernating</html>".getBytes(StandardCharsets.UTF_8);
            // The path "/200" gives status 200 and "/201" gives 201; both send the same HTML page.
            exchange.sendResponseHeaders(Integer.parseInt(exchange.getRequestURI().getPath().substring(1)), page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            // The trailing slash means appending the code gives a path such as "/200".
            String url = "http://localhost:" + server.getAddress().getPort() + "/";
            // With 200, the message adds that the server is sleeping. With 201 and the same body,
            // the plain failure text comes back.
            assertEquals("Failed to communicate with Service Now server. It is sleeping.", assertThrows(CommunicationException.class,
                    () -> ServiceNowPluginUtils.executeHttpRequest(HttpClients.createDefault(), new HttpGet(url + 200),
                            HttpClientContext.create())).getMessage());
            assertEquals("Failed to communicate with Service Now server.", assertThrows(CommunicationException.class,
                    () -> ServiceNowPluginUtils.executeHttpRequest(HttpClients.createDefault(), new HttpGet(url + 201),
                            HttpClientContext.create())).getMessage());
        } finally {
            // In the finally block so the server stops even when an assertion fails. stop(0) does
            // not wait for open exchanges.
            server.stop(0);
        }
    }

    @Test
    void avpFieldsParseAsJsonObjects() {
        assertEquals("b", ServiceNowPluginUtils.parseServiceNowAvpField("{\"a\": \"b\"}").get("a"));
        // An empty string parses to an empty object, not an error.
        assertTrue(ServiceNowPluginUtils.parseServiceNowAvpField("").isEmpty());
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> ServiceNowPluginUtils.parseServiceNowAvpField("a=b"));
        // The message repeats the input and then gives the parser's reason.
        assertTrue(error.getMessage().startsWith("Invalid json:a=b , reason:"), error.getMessage());
    }

    @Test
    void onlyAPairOfQuotesAtBothEndsIsRemoved() {
        // A pair of quotes comes off only when the string both starts and ends with one and is at
        // least two characters long. A lone quote stays, three quotes lose one from each end, and
        // "\"a" stays as it is because it does not end with a quote.
        assertEquals("a", ServiceNowPluginUtils.removeStartingAndEndingQuotes("\"a\""));
        assertEquals("", ServiceNowPluginUtils.removeStartingAndEndingQuotes("\"\""));
        assertEquals("\"", ServiceNowPluginUtils.removeStartingAndEndingQuotes("\""));
        assertEquals("a\"", ServiceNowPluginUtils.removeStartingAndEndingQuotes("\"a\"\""));
        assertEquals("\"a", ServiceNowPluginUtils.removeStartingAndEndingQuotes("\"a"));
        // null passes through as null.
        assertNull(ServiceNowPluginUtils.removeStartingAndEndingQuotes(null));
    }
}
