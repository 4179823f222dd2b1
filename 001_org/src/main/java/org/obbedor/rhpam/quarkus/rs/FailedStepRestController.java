package org.obbedor.rhpam.quarkus.rs;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.MediaType;

import org.eclipse.microprofile.openapi.annotations.tags.Tag;
import org.obbedor.rhpam.quarkus.process.RetryStepService;
import org.obbedor.rhpam.quarkus.rs.model.ResolutionRequest;

/**
 * The resolution callback that each open incident event carries.
 */
@RequestScoped
@Path("/failedSteps")
@Tag(name = "failedStepAPI")
@Consumes(MediaType.APPLICATION_JSON)
public class FailedStepRestController {

    @Inject
    RetryStepService retryStepService;

    /**
     * The request's resolutionAction is recorded as the resolution origin of the step.
     */
    @POST
    @Path("/{failedStepId}/resolution")
    public void resolve(@PathParam("failedStepId") String failedStepId, ResolutionRequest request) throws Exception {
        retryStepService.resolveFailedStep(failedStepId, request.getResolutionOption(), request.getResolutionAction());
    }
}
