// Stand-in for the host's plug-in library (com.ca.rp.plugins.dto): only what this plug-in calls.
package com.ca.rp.plugins.dto.model;

import java.util.List;

public class ExternalContentSourceResponse extends PollableResult {
    private List<ExternalContent> items;
    private List<String> deletedExternalIds;

    private ExternalContentSourceResponse(String status, String message, List<ExternalContent> items,
                                          List<String> deletedExternalIds) {
        super(ExecutionStatus.FINISHED, status, message);
        this.items = items;
        this.deletedExternalIds = deletedExternalIds;
    }

    public static ExternalContentSourceResponse createResponseForFinished(String status, String message,
                                                                          List<ExternalContent> items,
                                                                          List<String> deletedExternalIds) {
        return new ExternalContentSourceResponse(status, message, items, deletedExternalIds);
    }
}
