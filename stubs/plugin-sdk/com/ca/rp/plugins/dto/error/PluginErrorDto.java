// Stand-in for the host's plug-in library (com.ca.rp.plugins.dto): only what this plug-in calls.
package com.ca.rp.plugins.dto.error;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PluginErrorDto {
    private ErrorCode errorCode;
    private String message;

    public PluginErrorDto(ErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }
}
