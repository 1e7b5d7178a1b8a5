package com.ca.cdd.plugins.servicenow.services;

import java.net.URI;

public interface Invoker {
	/**
	 * Fetches resources from serviceNowURI with basic auth from username and password, and returns
	 * them as a string.
	 */
	String getResources(URI serviceNowURI, String username, String password);
}
