/*
 * Exposes POST /api/connectivity-test/connect: it takes a JSON ConnectivityInput, forwards only
 * its endpoint properties to ConnectivityServiceImpl and returns the service's ConnectivityResult
 * as JSON.
 */
package com.ca.cdd.plugins.servicenow.controllers;

import com.ca.cdd.plugins.servicenow.services.ConnectivityService;
import com.ca.cdd.plugins.servicenow.services.impl.ConnectivityServiceImpl;
import com.ca.rp.plugins.dto.model.ConnectivityInput;
import com.ca.rp.plugins.dto.model.ConnectivityResult;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("connectivity-test")
public class ConnectivityController {
    /**
     * Created directly with new, so no injection framework is needed to wire it.
     */
    private ConnectivityService connectivityService = new ConnectivityServiceImpl();

    @POST
    @Path("/connect")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ConnectivityResult connect(ConnectivityInput connectivityInput) {
        return connectivityService.testConnectivity(connectivityInput.getEndPointProperties());
    }
}
