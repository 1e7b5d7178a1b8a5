// Stand-in for the host's plug-in library (com.ca.rp.plugins.dto): only what this plug-in calls.
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.io.Serializable;

/**
 * A pick-list entry: the key shown and the value chosen.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class SerializablePair implements Serializable {
    private Serializable key;
    private Serializable value;

    private SerializablePair() {
    }

    public SerializablePair(Serializable key, Serializable value) {
        this.key = key;
        this.value = value;
    }

    public Serializable getValue() {
        return value;
    }
}
