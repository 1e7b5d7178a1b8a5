/*
 * Contract for testing connectivity to the endpoint described by a property map.
 */
package com.ca.cdd.plugins.servicenow.services;

import com.ca.rp.plugins.dto.model.ConnectivityResult;

import java.util.Map;

public interface ConnectivityService {
	ConnectivityResult testConnectivity(Map<String, String> endPointProperties);
}
