/*
 * Tests a connection by validating the endpoint and proxy settings, then sending one GET to the
 * change_request table. Every exception is caught and turned into a failed ConnectivityResult with
 * a message, so the method returns a result rather than throwing.
 */
package com.ca.cdd.plugins.servicenow.services.impl;

import com.ca.cdd.plugins.servicenow.services.ConnectivityService;
import com.ca.cdd.plugins.servicenow.utils.ServiceNowPluginUtils;
import com.ca.rp.plugins.dto.model.ConnectivityResult;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class ConnectivityServiceImpl implements ConnectivityService {
	@Override
	public ConnectivityResult testConnectivity(Map<String, String> endPointProperties) {
		Map<String, String> taskProperties = new HashMap<String, String>();
		Map<String, String> executionContext = new HashMap<String, String>();

		// Starts as a success, and only a caught exception sets it to false.
		ConnectivityResult result =  new ConnectivityResult(true, null);

		try {
			ServiceNowPluginUtils.validateEndpoint(endPointProperties);
			ServiceNowPluginUtils.validateProxyEndpoint(endPointProperties);

			// Empty task and context maps and a fixed execution id wrap the endpoint properties in
			// the ExternalTaskInputs form that executeGetRequest takes.
			String executionId = "connection test";
			String messageAction = "";
			ExternalTaskInputs taskInputs = new ExternalTaskInputs(endPointProperties, taskProperties, executionContext, executionId, messageAction);

			Map<String, String> urlParams = new HashMap<>();
			// sysparm_limit=1 asks for at most one record, so the probe stays small.
			urlParams.put("sysparm_limit", "1");

			ServiceNowPluginUtils.executeGetRequest(taskInputs, "/api/now/table", "change_request",
					urlParams);

			result.setSuccess(true);
		} catch (UnknownHostException uhe) {
			result.setSuccess(false);
			result.setErrorMessage("unknown host : " + uhe.getMessage());
		} catch (IllegalArgumentException iae) {
			result.setSuccess(false);
			result.setErrorMessage(iae.getMessage());
		} catch (Exception e) {
			result.setSuccess(false);
			result.setErrorMessage(e.getMessage());
		}

		return result;
	}
}
