/*
 * REST endpoint that aborts a process instance on a KIE server, together with its descendant
 * instances, and updates or deletes the local domain process info. abortProcess reads the admin
 * credentials from configuration and builds a Basic auth header. It then cleans the domain info,
 * aborts the main instance, and walks the child instances recursively, in that order. Abort
 * responses that do not succeed are only logged. So the endpoint answers 202 Accepted unless a
 * credential is missing (400), the main instance lookup fails (404), or an exception escapes.
 */
package org.obbedor.rhpam.quarkus.rs;

import ext.api.centrallog.api.ProcessLogEventEmitter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.transaction.Transactional;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.eclipse.microprofile.openapi.annotations.tags.Tag;
import org.eclipse.microprofile.rest.client.inject.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.obbedor.rhpam.quarkus.domain.daos.DomainProcessInfoDAO;
import org.obbedor.rhpam.quarkus.domain.models.DomainProcessInfo;
import org.obbedor.rhpam.quarkus.messaging.common.RhpamException;
import org.obbedor.rhpam.quarkus.rs.clients.KieServerRestClient;
import org.obbedor.rhpam.quarkus.rs.model.ProcessInstanceDTO;
import org.obbedor.rhpam.quarkus.rs.model.ProcessInstanceRemovalRequest;
import org.obbedor.rhpam.quarkus.rs.model.ProcessInstanceWrapper;

/**
 * Process instance REST controller.
 */

@RequestScoped
@Transactional
@Path("/processInstances")
@Tag(name = "processInstanceAPI")
@Produces(MediaType.APPLICATION_JSON)
@Consumes({MediaType.APPLICATION_JSON})
public class ProcessInstanceRestController {

    /**
     * Logger.
     */
    private static final Logger log = LoggerFactory.getLogger(ProcessInstanceRestController.class);

    @Inject
    private ProcessLogEventEmitter processLogEventEmitter;
    @Inject
    private DomainProcessInfoDAO domainProcessInfoDAO;
    @Inject
    @RestClient
    private KieServerRestClient kieServerRestClient;
    // Both credentials are optional at startup; a missing value fails each request with
    // BAD_REQUEST instead.
    @ConfigProperty(name = "kie.admin.user")
    private Optional<String> usernameParam;

    @ConfigProperty(name = "kie.admin.pwd")
    private Optional<String> passwordParam;

    // Caps how many generations below the main instance are aborted; MAX_DEFAULT_RECURSIVE_LEVEL
    // applies when it is unset.
    @ConfigProperty(name = "org.obbedor.rhpam.abortSubprocessRecursionLevel")
    private Optional<Integer> recursiveLevelParam;

    private static final Integer MAX_DEFAULT_RECURSIVE_LEVEL = 10;

    @POST
    @Path("/{processInstanceId}/abortRequest")
    public Response abortProcess(@PathParam("processInstanceId") Long processInstanceId, ProcessInstanceRemovalRequest removalRequest)
            throws RhpamException {
        String username = usernameParam
                .orElseThrow(() -> new RhpamException("Kie server username can not be null. Please provide property kie.admin.user with correct value", Response.Status.BAD_REQUEST));

        String password = passwordParam
                .orElseThrow(() -> new RhpamException("Kie server password can not be null.Please provide property kie.admin.pwd with correct value", Response.Status.BAD_REQUEST));

        // With the default of 10, the levels 0 through 9 each abort their children, which reaches
        // 10 generations below the main instance. A limit of 0 aborts no children at all.
        Integer recursiveLevelLimit = recursiveLevelParam.orElse(MAX_DEFAULT_RECURSIVE_LEVEL);

        String authentication = getClientCredentialsAuth(username, password);
        log.debug("Aborting by process instance {} with message {}", processInstanceId, removalRequest.getMessage());

        // Domain info is changed before any KIE server call, so it is updated even when the main
        // instance lookup then fails.
        cleanDomainProcessInfo(processInstanceId, removalRequest.isDeleteDomainProcessInfo());
        abortMainInstance(authentication, processInstanceId, removalRequest);
        // Every descendant is searched and aborted in the request's container id, starting at
        // level 0.
        abortChildInstances(authentication, processInstanceId, removalRequest.getContainerId(), 0, recursiveLevelLimit);

        return Response.accepted().build();
    }

    /**
     * Abort main process instance if it is running.
     *
     * @param authentication    Auth.
     * @param processInstanceId Process instance ID.
     * @param removalRequest Removal request
     */
    private void abortMainInstance(String authentication, Long processInstanceId, ProcessInstanceRemovalRequest removalRequest)
            throws RhpamException {
        // Any failure here, whether in the call or in reading the entity, is reported as
        // NOT_FOUND, whatever its real cause.
        ProcessInstanceDTO processInstance;
        try {
            processInstance = kieServerRestClient.getProcessInstance(authentication,
                    removalRequest.getContainerId(), processInstanceId).readEntity(ProcessInstanceDTO.class);
        } catch (Exception exception) {
            throw new RhpamException("Process instance with id " + processInstanceId + " does not exist.", Response.Status.NOT_FOUND);
        }

        // Only an instance with state 1 is aborted; other states are skipped without a log entry.
        // The abort call uses the fetched instance's container id, not the one in the request.
        if (processInstance.getState() == 1) {
            // try-with-resources closes the abort response whether or not it succeeded.
            try (Response response = kieServerRestClient.abortProcessInstance(authentication,
                    processInstance.getContainerId(), processInstanceId)) {

                if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
                    log.info("Process instance with id {} successfully aborted", processInstanceId);
                } else {
                    log.warn("Process instance with id {} failed to be aborted, responseCode {}", processInstanceId, response.getStatus());
                }
            }
        }
    }

    // Fetches the instances whose parent is processInstanceId, keeps those with state 1, and
    // aborts them in one batch call. It then recurses into each of them, whatever the batch
    // response was. The child lookup still runs when the level has reached the limit, but nothing
    // is aborted then.
    private void abortChildInstances(String authentication, Long processInstanceId, String containerId, int currentRecursiveLevel, Integer recursiveLevelLimit) throws RhpamException {
        List<ProcessInstanceDTO> childInstances = kieServerRestClient.getProcessInstances(authentication, containerId, processInstanceId)
                    .readEntity(new GenericType<ProcessInstanceWrapper>() {
                    }).getProcessInstances().stream()
                    .filter(instance -> instance.getState() == 1)
                    .collect(Collectors.toList());

            List<Long> processInstanceIdsToAbort = childInstances.stream()
                    .map(ProcessInstanceDTO::getId)
                    .collect(Collectors.toList());

            // With limit 2, level 0 aborts the children and level 1 aborts the grandchildren. At
            // level 2, 2 < 2 is false, so the recursion stops.
            if (!processInstanceIdsToAbort.isEmpty() && currentRecursiveLevel < recursiveLevelLimit) {
                try (Response response = kieServerRestClient.abortProcessInstances(authentication, containerId, processInstanceIdsToAbort)) {
                    if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
                        log.info("Process instance with ids {} successfully aborted", processInstanceIdsToAbort);
                    } else {
                        log.warn("Process instance with ids {} failed to be aborted, responseCode {}", processInstanceIdsToAbort, response.getStatus());
                    }
                }

                // Raised once before the loop, so all siblings recurse at the same level.
                currentRecursiveLevel += 1;
                for (Long processInstanceIdToAbort : processInstanceIdsToAbort) {
                    abortChildInstances(authentication, processInstanceIdToAbort, containerId, currentRecursiveLevel, recursiveLevelLimit);
                }
            }
    }

    /**
     * Cleans domain process info.
     *
     * @param processInstanceId        Process instance ID.
     * @param deleteDomainProcessInfo Delete process info flag
     */
    private void cleanDomainProcessInfo(Long processInstanceId, boolean deleteDomainProcessInfo) {
        // A missing record only produces a warning. The request flag chooses between deleting the
        // record and marking it ABORTED.
        DomainProcessInfo domainProcessInfo = domainProcessInfoDAO.selectForUpdate(processInstanceId);
        if (domainProcessInfo != null) {
            if (deleteDomainProcessInfo) {
                domainProcessInfoDAO.delete(domainProcessInfo);
            } else {
                domainProcessInfo.setCurrentProcessStatus(DomainProcessInfo.ProcessStatus.ABORTED);
                // Only stage flags that are RUNNING become ABORTED; stages in any other status
                // keep it.
                domainProcessInfo.getStageFlags().forEach(
                        (s, stageFlag) -> {
                            if (DomainProcessInfo.ProcessStatus.RUNNING.equals(stageFlag.getStatus())) {
                                stageFlag.setStatus(DomainProcessInfo.ProcessStatus.ABORTED);
                            }
                        });

                domainProcessInfoDAO.update(domainProcessInfo);
            }
        } else {
            log.warn("Domain process info with process instance id {} not found.", processInstanceId);
        }
    }

    /** Builds the Basic authentication header value. */
    private String getClientCredentialsAuth(String username, String password) {
        // For user "u" and password "p", this builds "u:p", which is encoded as UTF-8 and then
        // Base64, giving "Basic dTpw".
        String credentials = username + ":" + password;
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }
}
