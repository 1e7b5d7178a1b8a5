// Stand-in for the host's plug-in library (com.ca.rp.plugins.dto): only what this plug-in calls.
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * One imported record.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ExternalContent {
    private String id;
    private String externalId;
    private String content;
    private String displayType;
    private String status;

    public void setId(String id) {
        this.id = id;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
