// Stand-in for the host's plug-in library (com.ca.rp.plugins.dto): only what this plug-in calls.
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DynamicValuesOutput {
    private List<SerializablePair> values;
    private int count;

    public DynamicValuesOutput(List<SerializablePair> values, int count) {
        this.values = values;
        this.count = count;
    }
}
