/*
 * Holds a connection target's URL and credentials and checks them when it is built. Protocol, host
 * and port come from a parsed java.net.URL only when first asked for, and are then kept in fields.
 * The public constructor requires both a URL and credentials. Subclasses can relax either check
 * through the protected five-argument constructor.
 */
package com.ca.cdd.plugins.servicenow.objects;

import com.ca.cdd.plugins.servicenow.utils.ServiceNowPluginUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class Endpoint {
	protected String url;
	protected String username;
	protected String password;

	protected boolean isAuthMandatory;
	protected boolean isUrlMandatory;

	protected String protocol;
	protected Integer port;
	protected String hostName;

	protected URL urlUtil;

	public final static String HTTP = "http";
	public final static String HTTPS = "https";
	public final static Integer DEFAULT_HTTP_PORT = 80;
	public final static Integer DEFAULT_HTTPS_PORT = 443;

	public Endpoint(String url, String username, String password) throws IllegalArgumentException, MalformedURLException {
		this(url, username, password, true, true);
	}

	protected Endpoint(String url) throws IllegalArgumentException, MalformedURLException {
		this(url, null, null, false, false);
	}

	protected Endpoint(String url, String username, String password, boolean isAuthMandatory, boolean isUrlMandatory)
			throws IllegalArgumentException, MalformedURLException {
		this.url = url;
		this.username = username;
		this.password = password;
		this.isAuthMandatory = isAuthMandatory;
		this.isUrlMandatory = isUrlMandatory;

		// Validation runs before parsing, so an empty mandatory URL fails with
		// IllegalArgumentException rather than MalformedURLException. An empty optional URL leaves
		// urlUtil null, so the getters return null.
		validateEndpoint();
		if (!ServiceNowPluginUtils.isEmpty(url)) {
			urlUtil = new URL(url);
		}
	}

	public Integer getPort() {
		if (port == null) {
			if (urlUtil == null) {
				return null;
			}

			port = urlUtil.getPort();
		}

		if (port == -1) {
			if (HTTP.equalsIgnoreCase(urlUtil.getProtocol())) {
				port = DEFAULT_HTTP_PORT;
			} else {
				port = DEFAULT_HTTPS_PORT;
			}
		}

		return this.port;
	}

	public String getProtocol() {
		if (protocol == null && urlUtil != null) {
			protocol = urlUtil.getProtocol();
		}
		return protocol;
	}

	public String getHostName() {
		if (hostName == null && urlUtil != null) {
			hostName = urlUtil.getHost();
		}
		return hostName;
	}

	public String getUrl() {
		return this.url;
	}

	public String getUsername() {
		return this.username;
	}

	public String getPassword() {
		return this.password;
	}

	private void validateEndpoint() {
		validateUrl();
		validateAuthentication();
	}

	private void validateUrl() {
		if (this.isUrlMandatory && ServiceNowPluginUtils.isEmpty(this.url)) {
			throw new IllegalArgumentException("Empty Url received in endpoint");
		}
	}

	/**
	 * Public, so callers can check again; it uses the isAuthMandatory flag fixed at construction.
	 */
	public void validateAuthentication() {
		if (this.isAuthMandatory && (ServiceNowPluginUtils.isEmpty(this.username) || (ServiceNowPluginUtils.isEmpty(this.password)))) {
			throw new IllegalArgumentException("Empty username or password received in endpoint");
		}
	}
}
