/*
 * Roots this JAX-RS application's resource paths under /api.
 */
package com.ca.cdd.plugins.servicenow.controllers;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("/api")
public class RestEasyServices extends Application {
}
