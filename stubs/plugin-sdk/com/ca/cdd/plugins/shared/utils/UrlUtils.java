// Stand-in for the shared plug-in utilities (com.ca.cdd.plugins.shared.utils): only what this plug-in calls.
package com.ca.cdd.plugins.shared.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;

public class UrlUtils {

    /**
     * url + requestPath + "/" + extension, with the params as an encoded query; for example
     * ("http://host/", "/api/now/table", "change_request", {sysparm_limit=1}) gives
     * http://host/api/now/table/change_request?sysparm_limit=1.
     */
    public static URI buildUri(String url, String requestPath, String extension, Map<String, String> params)
            throws URISyntaxException {
        String path = StringUtils.removeEnd(url, "/") + requestPath;
        URIBuilder builder = new URIBuilder(extension == null ? path : path + "/" + extension);
        if (params != null) {
            params.forEach(builder::addParameter);
        }
        return builder.build();
    }

    /**
     * Only scheme, host and port: "https://host:8443/path/" gives "https://host:8443".
     */
    public static String trimUrl(String url) {
        URI uri = URI.create(url);
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
    }
}
