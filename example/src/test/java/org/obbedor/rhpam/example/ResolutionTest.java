/*
 * Tests failed steps from creation to resolution. A work item on the WorkItemsTest queue with an
 * order quantity the step refuses creates a FailedStep. A message on businesserrorwih then
 * attaches resolution options and a signal id to it, and a POST to
 * /api/failedSteps/{id}/resolution resolves it. Results are read from the FailedStep table, from
 * the incident events on the central log and from the commands the application sends to the
 * engine.
 */
package org.obbedor.rhpam.example;

import static io.restassured.RestAssured.given;
import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.quarkus.test.junit.QuarkusTest;
import io.restassured.http.ContentType;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.obbedor.rhpam.quarkus.domain.models.FailedStep;
import org.obbedor.rhpam.stubs.EngineStub;

/**
 * The business error handler work item, and the resolution of failed steps through their callback URL.
 */
@QuarkusTest
class ResolutionTest extends AmqpTestBase {

    /**
     * The option is filled in by String.format; support-tool is stored as the resolution origin.
     */
    static final String SUPPORT_TOOL = "{\"resolutionOption\":\"%s\",\"resolutionAction\":\"support-tool\"}";

    /**
     * Returns only the HTTP status. In these tests 204 means accepted and 500 refused.
     */
    static int resolve(String failedStepId, String body) {
        return given().contentType(ContentType.JSON).body(body)
                .post("/api/failedSteps/{id}/resolution", failedStepId).then().extract().statusCode();
    }

    /** A business failed step of step {@code step} (an empty order), handled with the options RETRY and ABORT. */
    FailedStep handledBusinessStep(long pid, String step) throws Exception {
        // Quantity 0 makes the step fail as a business error with code EMPTY_ORDER. Work item ids
        // pid * 10 and pid * 10 + 1, for example 10010 and 10011 for pid 1001, keep the step and
        // its handler apart.
        send(WorkItemsTest.WIH, "{\"quantity\":0}", workItem("order", pid, pid * 10, step));
        // The failed step must exist first, because the handler looks for an open business failed
        // step of the referenced step.
        awaitFailedSteps(pid, s -> s.size() == 1);
        send("businesserrorwih", "{\"referencedStepId\":\"" + step + "\",\"resolutionActions\":\"RETRY,ABORT\","
                + "\"resolutionSignalId\":\"sig\"}", workItem("order", pid, pid * 10 + 1, "handle"));
        // Returns once the handler has stored the options, kept as the comma-separated string
        // RETRY,ABORT.
        return awaitFailedSteps(pid, s -> "RETRY,ABORT".equals(s.get(0).getResolutionOptionsString())).get(0);
    }

    static List<EngineStub.Received> signals(long pid) {
        // Keeps SIGNAL commands only, since the same queue also carries work item completions.
        return commands(pid).stream().filter(c -> "SIGNAL".equals(c.properties().get("TKIT_CMD"))).collect(Collectors.toList());
    }

    @Test
    void theBusinessErrorHandlerGivesTheStepItsOptionsAndOpensItsIncident() throws Exception {
        long pid = newId();
        FailedStep step = handledBusinessStep(pid, "check");
        assertEquals("sig", step.getResolutionSignalReceiver());
        assertEquals(FailedStep.FailedStepStatus.OPEN, step.getStatus());
        JsonObject incident = awaitEvents(pid, "OPEN_INCIDENT_EVENT", 1).get(0);
        assertEquals(step.getId(), incident.getString("incidentId"));
        assertEquals("BUSINESS_ERROR", incident.getString("errorType"));
        assertEquals("EMPTY_ORDER", incident.getString("errorCode"));
        assertEquals(List.of("RETRY", "ABORT"), incident.getJsonArray("resolutionOptions").stream()
                .map(o -> ((JsonObject) o).getString("key")).collect(Collectors.toList()));
        // The second command for the instance is the completion of the handler's own work item, id
        // pid * 10 + 1.
        EngineStub.Received handlerDone = awaitCommands(pid, 2).get(1);
        assertEquals(pid * 10 + 1, handlerDone.properties().get("TKIT_WORK_ITEM_ID"));
        assertEquals("COMPLETE_WORK_ITEM", handlerDone.properties().get("TKIT_CMD"));

        // Without an open business failed step of that step, the handler's work item fails.
        long none = newId();
        send("businesserrorwih", "{\"referencedStepId\":\"check\",\"resolutionActions\":\"RETRY\","
                + "\"resolutionSignalId\":\"sig\"}", workItem("order", none, none * 10, "handle"));
        FailedStep failed = awaitFailedSteps(none, s -> s.size() == 1).get(0);
        assertEquals(FailedStep.FailureType.TECHNICAL_ERROR, failed.getFailureType());
        // TKIT_RHPAM_1001 is the technical error code under which the handler's failure is stored.
        assertEquals("TKIT_RHPAM_1001", failed.getErrorCode());
        // The stored headers are JSON and record the queue the failed message came from.
        assertEquals("businesserrorwih", new JsonObject(failed.getHeaders()).getString("ORIG_QUEUE"));
        // No command was sent, so the handler's work item was not completed.
        assertTrue(commands(none).isEmpty());
    }

    @Test
    void retryOfATechnicalStepRunsItsWorkItemAgain() throws Exception {
        long pid = newId();
        // Quantity -1 also makes the step fail, and this step is retried with no business error
        // handler involved.
        send(WorkItemsTest.WIH, "{\"quantity\":-1}", workItem("order", pid, pid * 10, "retry-me"));
        FailedStep step = awaitFailedSteps(pid, s -> s.size() == 1).get(0);
        awaitEvents(pid, "OPEN_INCIDENT_EVENT", 1);

        // Case and spaces of the option aside.
        assertEquals(204, resolve(step.getId(), String.format(SUPPORT_TOOL, " retry ")));

        // It runs again, fails again, and its failed step is open again.
        List<JsonObject> incidents = awaitEvents(pid, "OPEN_INCIDENT_EVENT", 2);
        // Two node starts: the first run and the retry.
        assertEquals(2, events(pid, "NODE_START_EVENT").size());
        // The second incident's retryCount is 2, matching the second execution.
        assertEquals(2, incidents.get(1).getInteger("retryCount"));
        step = awaitFailedSteps(pid, s -> s.size() == 1 && s.get(0).getExecutionCount() == 2).get(0);
        assertEquals(FailedStep.FailedStepStatus.OPEN, step.getStatus());
        // The option is stored trimmed and in the case it was sent, so " retry " becomes retry.
        assertEquals("retry", step.getResolution());
        assertEquals("support-tool", step.getResolutionOrigin());
        // The retry counter is labelled with the process name Order and the step name, and it has
        // counted one retry.
        given().get("/q/metrics").then().statusCode(200)
                .body(containsString("application_retriedStepCount_total{process=\"Order\",step=\"retry-me\"} 1.0"));
    }

    @Test
    void aBusinessStepIsResolvedBySignallingItsProcessAndAbortAlsoResolvesTheIncident() throws Exception {
        long retried = newId();
        long aborted = newId();
        FailedStep retriedStep = handledBusinessStep(retried, "check");
        FailedStep abortedStep = handledBusinessStep(aborted, "check");

        assertEquals(204, resolve(retriedStep.getId(), String.format(SUPPORT_TOOL, "RETRY")));
        // A business step is resolved by a SIGNAL to its process: the signal id sig, the option as
        // data, and container c1.
        EngineStub.Received signal = awaitValue(() -> signals(retried), s -> s.size() == 1).get(0);
        assertEquals("sig", signal.properties().get("TKIT_SIGNAL"));
        assertEquals("RETRY", signal.properties().get("TKIT_SIGNAL_DATA"));
        assertEquals("c1", signal.properties().get("TKIT_DEPLOYMENT_ID"));
        FailedStep closed = failedSteps(retried).get(0);
        // The step is CLOSED as soon as the signal is sent.
        assertEquals(FailedStep.FailedStepStatus.CLOSED, closed.getStatus());
        assertEquals("RETRY", closed.getResolution());
        assertEquals("support-tool", closed.getResolutionOrigin());

        assertEquals(204, resolve(abortedStep.getId(), String.format(SUPPORT_TOOL, "ABORT")));
        assertEquals("ABORT", awaitValue(() -> signals(aborted), s -> s.size() == 1).get(0).properties().get("TKIT_SIGNAL_DATA"));
        JsonObject resolved = awaitEvents(aborted, "RESOLVED_INCIDENT_EVENT", 1).get(0);
        assertEquals(abortedStep.getId(), resolved.getString("incidentId"));
        assertEquals("ABORT", resolved.getString("resolutionKey"));
        assertEquals("RESOLVED", resolved.getString("resolutionStatus"));
        assertEquals(FailedStep.FailedStepStatus.CLOSED, failedSteps(aborted).get(0).getStatus());
        // Only ABORT resolves the incident on the central log; RETRY leaves no
        // RESOLVED_INCIDENT_EVENT.
        assertTrue(events(retried, "RESOLVED_INCIDENT_EVENT").isEmpty());

        // Case aside, as in the validation: "abort" resolves the incident too.
        long lowerCase = newId();
        FailedStep lowerCaseStep = handledBusinessStep(lowerCase, "check");
        assertEquals(204, resolve(lowerCaseStep.getId(), String.format(SUPPORT_TOOL, "abort")));
        // The resolution key keeps the case in which it was sent.
        assertEquals("abort", awaitEvents(lowerCase, "RESOLVED_INCIDENT_EVENT", 1).get(0).getString("resolutionKey"));
    }

    @Test
    void aResolutionThatIsNotAnOptionOfAnExistingStepIsRefusedAndChangesNothing() throws Exception {
        long pid = newId();
        FailedStep step = handledBusinessStep(pid, "check");

        // IGNORE is not among the step's options RETRY and ABORT.
        assertEquals(500, resolve(step.getId(), String.format(SUPPORT_TOOL, "IGNORE")));
        // The body has no resolutionOption at all.
        assertEquals(500, resolve(step.getId(), "{\"resolutionAction\":\"support-tool\"}"));
        // No failed step exists with this id.
        assertEquals(500, resolve("no-such-step", String.format(SUPPORT_TOOL, "RETRY")));

        FailedStep unchanged = failedSteps(pid).get(0);
        assertEquals(FailedStep.FailedStepStatus.OPEN, unchanged.getStatus());
        assertNull(unchanged.getResolution());
        assertNull(unchanged.getResolutionOrigin());
        // None of the refused requests sent a signal to the engine.
        assertTrue(signals(pid).isEmpty());
    }
}
