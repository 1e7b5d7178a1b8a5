/*
 * Checked exception with an optional message; it adds no fields or behavior.
 */
package com.ca.cdd.plugins.servicenow.exceptions;

public class FieldNotFoundException extends Exception {
	public FieldNotFoundException() {
		super();
	}
	
	public FieldNotFoundException(String message) {
		super(message);
	}
}
