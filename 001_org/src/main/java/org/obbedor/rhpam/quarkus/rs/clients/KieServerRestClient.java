/*
 * MicroProfile REST client for KIE Server process instances in one container. It reads an instance
 * or its child instances, and aborts one instance or several. Each call takes the raw
 * Authorization header value and returns the raw Response, so callers check the status and read
 * the body themselves.
 */
package org.obbedor.rhpam.quarkus.rs.clients;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.microprofile.rest.client.inject.RegisterRestClient;

/**
 * Process instances of the KIE Server REST API. Its base URL is the setting
 * quarkus.rest-client.kie-server.url (up to /services/rest/server).
 */
@RegisterRestClient(configKey = "kie-server")
@Path("/containers/{containerId}/processes")
@Produces(MediaType.APPLICATION_JSON)
public interface KieServerRestClient {

    /**
     * The Authorization value is sent exactly as given, so it must already hold the scheme and
     * credentials, e.g. "Basic ..." or "Bearer ...".
     */
    @GET
    @Path("/instances/{processInstanceId}")
    Response getProcessInstance(@HeaderParam("Authorization") String authorization,
                                @PathParam("containerId") String containerId,
                                @PathParam("processInstanceId") Long processInstanceId);

    /**
     * The child instances, as {"process-instance": [...]}.
     */
    @GET
    @Path("/instances/{processInstanceId}/processes")
    Response getProcessInstances(@HeaderParam("Authorization") String authorization,
                                 @PathParam("containerId") String containerId,
                                 @PathParam("processInstanceId") Long parentProcessInstanceId);

    /**
     * Aborts a single instance with DELETE on its own path.
     */
    @DELETE
    @Path("/instances/{processInstanceId}")
    Response abortProcessInstance(@HeaderParam("Authorization") String authorization,
                                  @PathParam("containerId") String containerId,
                                  @PathParam("processInstanceId") Long processInstanceId);

    /**
     * Aborts several instances in one request. Each id becomes a repeated instanceId query
     * parameter, so ids 3 and 4 give ?instanceId=3&instanceId=4.
     */
    @DELETE
    @Path("/instances")
    Response abortProcessInstances(@HeaderParam("Authorization") String authorization,
                                   @PathParam("containerId") String containerId,
                                   @QueryParam("instanceId") List<Long> processInstanceIds);
}
