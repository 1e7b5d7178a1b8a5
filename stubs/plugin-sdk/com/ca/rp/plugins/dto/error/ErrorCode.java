// Stand-in for the host's plug-in library (com.ca.rp.plugins.dto): only what this plug-in calls.
package com.ca.rp.plugins.dto.error;

public enum ErrorCode {
    UNEXPECTED
}
