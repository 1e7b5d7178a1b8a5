/*
 * Contract for fetching external content for a content source input; implementations may throw any
 * exception.
 */
package com.ca.cdd.plugins.servicenow.services;

import com.ca.rp.plugins.dto.model.ExternalContentSourceInput;
import com.ca.rp.plugins.dto.model.ExternalContentSourceResponse;

public interface ContentService {
    ExternalContentSourceResponse getContent(ExternalContentSourceInput input) throws Exception;
}
