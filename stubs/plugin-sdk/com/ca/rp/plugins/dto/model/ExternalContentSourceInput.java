// Stand-in for the host's plug-in library (com.ca.rp.plugins.dto): only what this plug-in calls.
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Map;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ExternalContentSourceInput {
    private Map<String, String> contentSourceProperties;
    private Map<String, String> endPointProperties;

    public Map<String, String> getContentSourceProperties() {
        return contentSourceProperties;
    }

    public Map<String, String> getEndPointProperties() {
        return endPointProperties;
    }
}
