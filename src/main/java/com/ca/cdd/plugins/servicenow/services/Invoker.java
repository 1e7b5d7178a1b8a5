package com.ca.cdd.plugins.servicenow.services;

import java.net.URI;

public interface Invoker {
	/**
	 * Fetches resources from serviceNowURI using the auth value and sysId, and returns them as a
	 * string.
	 */
	String getResources(URI serviceNowURI, String auth, String sysId);
}
