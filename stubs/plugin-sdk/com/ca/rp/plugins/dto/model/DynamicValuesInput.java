// Stand-in for the host's plug-in library (com.ca.rp.plugins.dto): only what this plug-in calls.
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Map;

/**
 * The body of a pick-list call: the endpoint's properties and the values already chosen in the
 * form, such as item_type.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DynamicValuesInput {
    private Map<String, String> endPointProperties;
    private Map<String, SerializablePair> pluginServiceContext;

    public Map<String, String> getEndPointProperties() {
        return endPointProperties;
    }

    public Map<String, SerializablePair> getPluginServiceContext() {
        return pluginServiceContext;
    }
}
