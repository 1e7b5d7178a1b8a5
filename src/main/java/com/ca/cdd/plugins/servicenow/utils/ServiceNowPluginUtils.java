/*
 * Static helpers that send authenticated requests to a ServiceNow server through Apache HttpClient
 * and turn the replies into JSON objects. Each request method first builds an HttpClientContext
 * holding preemptive basic-auth credentials for the endpoint "url", "username" and "password"
 * properties, then builds the URI. It then asks createHttpClient for a direct or proxied client
 * and hands all three to executeHttpRequest, which checks for a 2xx status and a valid JSON body
 * and closes everything. The remaining members validate endpoint and proxy properties, parse JSON
 * text, and build request bodies and query parameters. The only shared state is the logger and one
 * static ObjectMapper.
 */
package com.ca.cdd.plugins.servicenow.utils;

import com.ca.cdd.plugins.servicenow.objects.Endpoint;
import com.ca.cdd.plugins.servicenow.objects.ProxyEndpoint;
import com.ca.cdd.plugins.shared.utils.JsonUtils;
import com.ca.cdd.plugins.shared.utils.UrlUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.SerializablePair;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.naming.CommunicationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceNowPluginUtils {
    private static final Logger logger = LoggerFactory.getLogger(ServiceNowPluginUtils.class);

    public static final String EMPTY_STRING = "";
    
    /**
     * Used only by parseServiceNowAvpField, always with default settings, because
     * createListFromJsonString configures a mapper of its own per call.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Checks the text with JsonUtils.isValid before Jackson sees it, then reads it as a List whose
     * element type is built from clazz, so elements come back as T rather than generic maps. A
     * null naming strategy leaves Jackson's default property names in place; a fresh mapper per
     * call keeps a given strategy from reaching other callers.
     */
    public static <T> List<T> createListFromJsonString(String raJson, Class<T> clazz, PropertyNamingStrategy propertyNamingStrategy) throws ParseException, IOException {
        ObjectMapper mapper = new ObjectMapper();

        if (propertyNamingStrategy != null) {
            mapper.setPropertyNamingStrategy(propertyNamingStrategy);
        }

        // Invalid JSON surfaces as an unchecked exception whose message is the raw input text
        // itself.
        if (!JsonUtils.isValid(raJson)) {
            throw new RuntimeException(raJson);
        }

        return mapper.readValue(raJson, mapper.getTypeFactory().constructCollectionType(List.class, clazz));
    }

    public static JSONObject executePostRequest(ExternalTaskInputs taskInputs, String requestPath, HttpEntity jsonEntity,
                                                String extension, Map<String, String> urlParams) throws URISyntaxException,
                                                                                                        IOException,
                                                                                                        CommunicationException {
        // The context is built before the client because createHttpClient adds any proxy
        // credentials into this same provider, so endpoint and proxy credentials end up in one
        // place.
        HttpClientContext context = createClientSecurityContext(taskInputs);
        URI uri = UrlUtils.buildUri(taskInputs.getEndPointProperties().get("url"),
                                    requestPath, extension, urlParams);
        logger.debug("uri = [{}]", uri);
        HttpPost httpPost = new HttpPost(uri);
        // A null entity sends a POST with neither a body nor a Content-type header.
        if (jsonEntity != null) {
            httpPost.setEntity(jsonEntity);
            httpPost.setHeader("Content-type", "application/json");
        }

        CloseableHttpClient httpClient = createHttpClient(taskInputs, httpPost, context.getCredentialsProvider());

        return executeHttpRequest(httpClient, httpPost, context);
    }

    /**
     * Follows the same steps and ordering as executePostRequest, differing only in the HTTP
     * method.
     */
    public static JSONObject executePatchRequest(ExternalTaskInputs taskInputs, String requestPath, HttpEntity httpEntity,
                                        String extension, Map<String, String> urlParams) throws URISyntaxException,
                                                                                                IOException,
                                                                                                CommunicationException {
        HttpClientContext context = createClientSecurityContext(taskInputs);
        URI uri = UrlUtils.buildUri(taskInputs.getEndPointProperties().get("url"),
                                    requestPath, extension, urlParams);
        logger.debug("uri = [{}]", uri);
        HttpPatch httpPatch = new HttpPatch(uri);
        if (httpEntity != null) {
            httpPatch.setEntity(httpEntity);
            httpPatch.setHeader("Content-type", "application/json");
        }

        CloseableHttpClient httpClient = createHttpClient(taskInputs, httpPatch, context.getCredentialsProvider());


        return executeHttpRequest(httpClient, httpPatch, context);
    }

    private static CloseableHttpClient createHttpClient(ExternalTaskInputs taskInputs, HttpRequestBase httpRequestBase,
                                                        CredentialsProvider credsProvider) throws MalformedURLException {
        return createHttpClient(taskInputs.getEndPointProperties(), httpRequestBase, credsProvider);
    }

    private static CloseableHttpClient createHttpClient(Map<String, String> endPointProperties,
                                                        HttpRequestBase httpRequestBase,
                                                        CredentialsProvider credsProvider) throws NumberFormatException,
                                                                                                  MalformedURLException {
        // A proxy is chosen from the "proxyUrl" and "useProxy" properties; an invalid combination
        // throws IllegalArgumentException here, before any connection is made.
        ProxyEndpoint proxyEndpoint = createProxyEndpoint(endPointProperties);
        Integer port = proxyEndpoint.getPort();
        // The default client ignores credsProvider, but endpoint credentials still apply because
        // executeHttpRequest passes the context that carries them.
        if (proxyEndpoint.isEmptyEndpoint()) {
            return HttpClients.createDefault();
        }

        // A proxy URL without a port falls back to Endpoint's HTTPS default when the protocol is
        // "https" in any case, and to the HTTP default for any other protocol, including null.
        if (port == null) {
            if ("https".equalsIgnoreCase(proxyEndpoint.getProtocol())) {
                port = Endpoint.DEFAULT_HTTPS_PORT;
            } else {
                port = Endpoint.DEFAULT_HTTP_PORT;
            }
        }

        HttpHost httpHost = new HttpHost(proxyEndpoint.getHostName(), port, proxyEndpoint.getProtocol());
        RequestConfig config = RequestConfig.custom()
                                            .setProxy(httpHost)
                                            .build();
        logger.debug("Setting proxy credentials: url [{}], username [{}]", proxyEndpoint.getUrl(),
                     proxyEndpoint.getUsername());

        // Proxy credentials are scoped to the proxy host and share the provider with the endpoint
        // credentials, so one provider answers both proxy and server challenges.
        if (proxyEndpoint.isAuthIncluded()) {
            credsProvider.setCredentials(new AuthScope(HttpHost.create(proxyEndpoint.getUrl())),
                                         new UsernamePasswordCredentials(proxyEndpoint.getUsername(),
                                                                         proxyEndpoint.getPassword()));
        }

        CloseableHttpClient httpClient = HttpClients.custom()
                                                    .setDefaultCredentialsProvider(credsProvider)
                                                    .build();

        // The proxy route lives on the request's config, not on the client, so this exact request
        // object must be the one later executed.
        httpRequestBase.setConfig(config);
        return httpClient;
    }

    public static JSONObject executeGetRequest(ExternalTaskInputs taskInputs,
                                               String requestPath) throws URISyntaxException,
                                                                          IOException,
                                                                          CommunicationException {
        // Sends a GET with no extension and no query parameters.
        return executeGetRequest(taskInputs, requestPath, null, null);
    }

    public static JSONObject executeGetRequest(ExternalTaskInputs taskInputs, String requestPath, String extension,
                                               Map<String, String> urlParams) throws URISyntaxException,
                                                                                     IOException,
                                                                                     CommunicationException {
        HttpClientContext context = createClientSecurityContext(taskInputs);
        URI uri = UrlUtils.buildUri(taskInputs.getEndPointProperties().get("url"), requestPath, extension,
                                    urlParams);
        logger.debug("uri = [{}]", uri);
        HttpGet httpGet = new HttpGet(uri);
        CloseableHttpClient httpClient = createHttpClient(taskInputs, httpGet, context.getCredentialsProvider());
        return executeHttpRequest(httpClient, httpGet, context);
    }

    /**
     * Uses the given URL as is, without UrlUtils.buildUri, while credentials and proxy still come
     * from the property map.
     */
    public static JSONObject executeGetRequest(Map<String, String> endPointProperties,
                                               String url) throws IOException,
                                                                  CommunicationException {
        HttpClientContext context = createClientSecurityContext(endPointProperties);
        HttpGet httpGet = new HttpGet(url);
        CloseableHttpClient httpClient = createHttpClient(endPointProperties, httpGet, context.getCredentialsProvider());
        return executeHttpRequest(httpClient, httpGet, context);
    }

    public static HttpClientContext createClientSecurityContext(ExternalTaskInputs taskInputs) {
        return createClientSecurityContext(taskInputs.getEndPointProperties());
    }

    public static HttpClientContext createClientSecurityContext(Map<String, String> endPointProperties) {
        String url = endPointProperties.get("url");
        // The trimmed URL is what both the credential scope and the auth cache key on, so both
        // must see the same host form.
        url = UrlUtils.trimUrl(url);

        //Credentials and provider
        String username = endPointProperties.get("username");
        String password = endPointProperties.get("password");
        CredentialsProvider credProvider = createCredentialsProvider(username, password, url);

        HttpClientContext context = HttpClientContext.create();
        context.setCredentialsProvider(credProvider);

        //Auth cache
        AuthCache authCache = createAuthCache(url);
        // Registering a BasicScheme for the endpoint host makes HttpClient send the credentials
        // with the first request instead of waiting for a 401 challenge.
        context.setAuthCache(authCache);

        return context;
    }

    public static JSONObject executeHttpRequest(CloseableHttpClient httpClient, HttpUriRequest httpRequest,
                                                HttpClientContext context) throws IOException,
                                                                                  CommunicationException {
        // The response and the client are closed on every path, failures included.
        try (CloseableHttpClient client = httpClient;
             CloseableHttpResponse httpResponse = client.execute(httpRequest, context)) {
            // Status is checked before the body is read, so a non-2xx reply fails with the status
            // and reason phrase and its body is never read.
            validateResponseCodeIsOk(httpResponse);
            // Read again only so the error path below can report it and pick its message.
            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();

            String stringContent = httpResponse.getEntity() == null ? null :
                    IOUtils.toString(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8);

            // Example: a 200 reply whose body is an HTML page fails isValid, the body is logged
            // and the exception ends with " It is sleeping."; a 204 with no entity yields null
            // content and throws without that suffix.
            if (stringContent == null || !JsonUtils.isValid(stringContent)) {
                String msg = "Failed to communicate with Service Now server.";
                if (httpStatusCode == 200) {
                    msg += " It is sleeping.";
                }
                logger.error("{}\n HttpResponseCode: {}\nResponse: {}", msg, httpStatusCode, stringContent);
                throw new CommunicationException(msg);
            }

            // The already-read text is wrapped back into a stream because the JSON parser used
            // here takes an InputStream.
            return JsonUtils.jsonObjectFromInputStream(IOUtils.toInputStream(stringContent, StandardCharsets.UTF_8));
        }
    }

    public static CredentialsProvider createCredentialsProvider(String username, String password, String url) {
        CredentialsProvider credProvider = new BasicCredentialsProvider();
        // The scope comes from HttpHost.create, so these credentials apply to any realm on that
        // scheme, host and port.
        credProvider.setCredentials(new AuthScope(HttpHost.create(url)),
                                    new UsernamePasswordCredentials(username, password));
        return credProvider;
    }

    public static AuthCache createAuthCache(String url) {
        AuthCache authCache = new BasicAuthCache();
        BasicScheme basicAuth = new BasicScheme();
        authCache.put(HttpHost.create(url), basicAuth);
        return authCache;
    }

    public static void validateResponseCodeIsOk(HttpResponse response) throws CommunicationException {
        int responseStatusCode = response.getStatusLine().getStatusCode();
        // Any status outside 200 to 299 throws, e.g. 302 or 404; both comparisons are evaluated,
        // which gives the same result as a short-circuit test here.
        if (responseStatusCode < 200 | responseStatusCode > 299) {
            throw new CommunicationException("Failed to communicate with Service Now server [http status " +
                                             responseStatusCode + " " + response.getStatusLine().getReasonPhrase() +
                                             "]");
        }
    }

    /**
     * Strips one pair of surrounding double quotes: "\"abc\"" becomes abc and "\"\"" becomes an
     * empty string, while a lone "\"" is returned unchanged thanks to the length check. Null
     * passes through.
     */
    public static String removeStartingAndEndingQuotes(String str) {
        if (str == null) {
            return str;
        } else if (str.startsWith("\"") &&
                   str.endsWith("\"") && str.length() > 1) {
            return str.substring(1, str.length() - 1);
        }
        return str;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isEmpty(Map map) {
      return map == null || map.isEmpty();
    }

    public static boolean isEmpty(List list) {
        return list == null || list.isEmpty();
    }

    /**
     * Overloads are picked by static type, so a String or Map passed as Object is only
     * null-checked: an empty string typed as Object counts as not empty.
     */
    public static boolean isEmpty(Object object) {
        return object == null;
    }
    
    /**
     * Null or empty text yields an empty JSONObject rather than an error. Any Jackson failure is
     * logged with the input and rethrown as IllegalArgumentException carrying both the input and
     * the cause message, so the text appears in logs and messages.
     */
    public static JSONObject parseServiceNowAvpField(String inputJsonText) {
        if (StringUtils.isEmpty(inputJsonText))
            return new JSONObject();

        try {
            return objectMapper.readValue(inputJsonText, JSONObject.class);
        } catch (Exception e) {
            logger.error("Error parsing input json: {} ", inputJsonText, e);
            throw new IllegalArgumentException(String.format("Invalid json:%s , reason:%s", inputJsonText, e.getMessage()));
        }
    }

    public static Endpoint createEndpoint(Map<String, String> endPointProperties) throws IllegalArgumentException,
                                                                                        MalformedURLException {
        // Hands the three endpoint properties to the Endpoint constructor, which may reject them
        // with IllegalArgumentException or MalformedURLException.
        return new Endpoint(endPointProperties.get("url"),
                                       endPointProperties.get("username"),
                                       endPointProperties.get("password"));
    }

    /**
     * With "proxyUrl" set, a proxy is built only when "useProxy" is absent or exactly "true"; the
     * comparison is case-sensitive, so "TRUE" or "false" means no proxy. With "proxyUrl" empty and
     * "useProxy" "true" it throws. Every other case returns an all-null ProxyEndpoint as the
     * no-proxy value.
     */
    public static ProxyEndpoint createProxyEndpoint(Map<String, String> endPointProperties) throws IllegalArgumentException,
                                                                                                   MalformedURLException {
        if (StringUtils.isNotEmpty(endPointProperties.get("proxyUrl"))) {
            if (endPointProperties.get("useProxy") == null ||
                endPointProperties.get("useProxy").equals(Boolean.TRUE.toString())) {
                return new ProxyEndpoint(endPointProperties.get("proxyUrl"),
                                         endPointProperties.get("proxyUsername"),
                                         endPointProperties.get("proxyPassword"));
            }
        } else if (Boolean.TRUE.toString().equals(endPointProperties.get("useProxy"))) {
            throw new IllegalArgumentException("Proxy url property is missing");
        }
        return new ProxyEndpoint(null, null, null);
    }

    /**
     * Null input gives an empty list rather than null; each string becomes a pair whose two parts
     * are the same string.
     */
    public static List<SerializablePair> stringsToSerializablePairList(List<String> strings){
        List<SerializablePair> result = new ArrayList<>();

        if (strings != null) {
            result = strings.stream().map(str -> new SerializablePair(str, str)).collect(Collectors.toList());
        }
        return result;
    }

    /**
     * Runs both checks on the same property map, endpoint first, so a missing url is reported
     * before a missing proxy url.
     */
    public static void validateEndpoint(ExternalTaskInputs externalTaskInputs) throws MalformedURLException {
        validateEndpoint(externalTaskInputs.getEndPointProperties());
        validateProxyEndpoint(externalTaskInputs.getEndPointProperties());
    }

    public static void validateEndpoint(Map<String, String> endPointProperties) {
        // Whitespace-only values are rejected, since isBlank is stricter than the isNotEmpty test
        // used in createProxyEndpoint.
        if (StringUtils.isBlank(endPointProperties.get("url"))) {
            throw new IllegalArgumentException("Empty Url received in endpoint");
        }

        if (StringUtils.isBlank(endPointProperties.get("username")) ||
            StringUtils.isBlank(endPointProperties.get("password"))) {
            throw new IllegalArgumentException("Empty username or password received in endpoint");
        }
    }

    public static void validateProxyEndpoint(Map<String, String> endPointProperties) {
        // A proxy URL of only spaces with "useProxy" "true" fails here, although
        // createProxyEndpoint would accept it as non-empty.
        if (Boolean.TRUE.toString().equals(endPointProperties.get("useProxy"))
            && StringUtils.isBlank(endPointProperties.get("proxyUrl"))) {
            throw new IllegalArgumentException("Proxy url property is missing");
        }
    }

    /**
     * The content is parsed and then re-serialized, so it must be a JSON object; empty or null
     * content becomes the body "{}" and invalid content throws IllegalArgumentException.
     */
    public static HttpEntity createHttpEntity(String content) {
        JSONObject reqJson = ServiceNowPluginUtils.parseServiceNowAvpField(content);
        String jsonText = JSONValue.toJSONString(reqJson);
        logger.debug("request body: [{}]", jsonText);
        return new StringEntity(jsonText, ContentType.APPLICATION_JSON);
    }

  /**
   * Builds ServiceNow Table API parameters that filter on the record number, cap results at two
   * and return only sys_id; e.g. taskId "CHG0001" gives sysparm_query "number=CHG0001". The
   * returned HashMap is mutable, so callers can add further parameters.
   */
  public static Map<String, String> getUrlQueryParams(String taskId) {
    Map<String, String> urlParams = new HashMap<>();
    urlParams.put("sysparm_query", "number=" + taskId);
    urlParams.put("sysparm_limit", "2");
    urlParams.put("sysparm_fields", "sys_id");
    return urlParams;
  }

}
