/*
 * Fetches a resource by HTTP GET with basic authentication and returns its body as text. It does
 * this through one eagerly built instance that holds a single JAX-RS client shared by every call.
 * The private constructor creates that client and registers a JVM shutdown hook that closes it, so
 * callers reach the object only through getInstance and never close the client themselves.
 */
package com.ca.cdd.plugins.servicenow.services.impl;

import com.ca.cdd.plugins.servicenow.services.Invoker;

import java.net.URI;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.client.jaxrs.BasicAuthentication;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpInvokerImpl implements Invoker {

  private static final Logger log = LoggerFactory.getLogger(HttpInvokerImpl.class);

  private static final Invoker instance = new HttpInvokerImpl();

  Client rsClient = null;

  private HttpInvokerImpl() {
    rsClient = ClientBuilder.newClient();
    addShutdownHook();
  }

  public static Invoker getInstance() {
    return instance;
  }

  @Override
  public String getResources(URI address, String username, String password) {
    log.debug("get resource for url: {}", address);

    Response response = null;
    try {
      ResteasyWebTarget target = (ResteasyWebTarget) rsClient.target(address);
      response = target.register(new BasicAuthentication(username, password)).request()
              .get();

      // Only exactly 200 counts as success, so a 201 or 204 also fails, with a message such as
      // "404 - Not Found".
      if (response.getStatus() != 200) {
        Response.StatusType statusType = response.getStatusInfo();
        String message = statusType.getStatusCode() + " - " + statusType.getReasonPhrase();
        throw new RuntimeException(message);
      }
      return response.readEntity(String.class);
    } catch (Throwable th) {
      th.printStackTrace();
      throw new RuntimeException(th.getMessage());
    } finally {
      if (response != null) {
        response.close();
      }
    }
  }

  private void addShutdownHook() {
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        rsClient.close();
      }
    });
  }

}
