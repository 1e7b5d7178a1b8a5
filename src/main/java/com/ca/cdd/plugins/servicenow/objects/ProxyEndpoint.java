/*
 * Endpoint for an optional proxy, where URL and credentials may all be empty. Credentials need a
 * URL, and the username and password must be given together. Both checks run in the constructor
 * after the base class has parsed any non-empty URL.
 */
package com.ca.cdd.plugins.servicenow.objects;

import com.ca.cdd.plugins.servicenow.utils.ServiceNowPluginUtils;

import java.net.MalformedURLException;

public class ProxyEndpoint extends Endpoint {
	public ProxyEndpoint(String url, String username, String password) throws IllegalArgumentException, MalformedURLException {
		super(url, username, password, false, false);
		validateAuthWithoutUrl();
		validateUserWithoutPassword();
	}
	
	public boolean isEmptyEndpoint() {
		return ServiceNowPluginUtils.isEmpty(this.url) && ServiceNowPluginUtils.isEmpty(this.username) && ServiceNowPluginUtils.isEmpty(this.password);
	}
	
	public boolean isAuthIncluded() {
		return !ServiceNowPluginUtils.isEmpty(this.username) && !ServiceNowPluginUtils.isEmpty(this.password);
	}
	
	public void validateAuthWithoutUrl() {
		if (
				(ServiceNowPluginUtils.isEmpty(this.username) && ServiceNowPluginUtils.isEmpty(this.password))
				||
				(!ServiceNowPluginUtils.isEmpty(this.url))
			) {
			return;
		}
		throw new IllegalArgumentException("username / password without url received in endpoint");
	}
	
	public void validateUserWithoutPassword() {
		// XOR is true only when exactly one is empty, e.g. a username with an empty password.
		if ((ServiceNowPluginUtils.isEmpty(this.username)) ^ (ServiceNowPluginUtils.isEmpty(this.password))) {
			throw new IllegalArgumentException("username and password must both exist or be missing");
		}
	}
}
