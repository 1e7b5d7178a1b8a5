/*
 * Checked exception with an optional message; it carries no other state.
 */
package com.ca.cdd.plugins.servicenow.exceptions;

public class RequestIdNotFoundException extends Exception {
	public RequestIdNotFoundException() {
		super();
	}

	public RequestIdNotFoundException(String message) {
		super(message);
	}
}
