/*
 * Drives the application end to end over AMQP: each test sends work items with a JSON body to the
 * tkitrhpamwih queue, using an id from newId as process instance and ten times it as work item id.
 * It then waits for what comes back for that instance: the commands that reach the engine stub,
 * the logged events and the stored failed steps. The tests cover a completed step, technical
 * failures with retries and incidents, business failures, a step's log suppression policy, and a
 * work item that no step service takes.
 */
package org.obbedor.rhpam.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.quarkus.test.junit.QuarkusTest;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.obbedor.rhpam.quarkus.domain.models.DomainProcessInfo;
import org.obbedor.rhpam.quarkus.domain.models.FailedStep;
import org.obbedor.rhpam.stubs.EngineStub;

/**
 * Work items from the engine on tkitrhpamwih, run by the application's step service.
 */
@QuarkusTest
class WorkItemsTest extends AmqpTestBase {

    /**
     * Queue the engine puts work items on; the failed-step test expects this name back in the
     * stored headers as ORIG_QUEUE.
     */
    static final String WIH = "tkitrhpamwih";

    /** Sends a work item that fails, and waits for the incident of its failed step: by then every attempt is logged. */
    static long failingWorkItem(String processId, String body) throws Exception {
        long pid = newId();
        // Every failing item goes to node "check" with work item id pid * 10, the id the
        // failed-step test checks at the end.
        send(WIH, body, workItem(processId, pid, pid * 10, "check"));
        // Waiting for the single incident, not for a number of attempts, lets one helper serve
        // bodies that ask for 1, 2, 3 or 4 tries.
        awaitEvents(pid, "OPEN_INCIDENT_EVENT", 1);
        return pid;
    }

    static int attempts(long pid) {
        // Only NODE_END_EVENTs resolved FAILED count, one per try: a body allowing 2 retries
        // yields 2 such events.
        return (int) events(pid, "NODE_END_EVENT").stream().filter(e -> "FAILED".equals(e.getString("resolution"))).count();
    }

    @Test
    void aGoodWorkItemIsCompletedWithTheOutputOfTheStep() throws Exception {
        long pid = newId();
        // The info stored under "order#" + pid is what the test later expects to show "check" as
        // its current step.
        createInfo("order#" + pid, pid, Map.of());
        // quantity 4 times price 2.5 gives the total 10.0 that both the command body and the end
        // event must carry.
        send(WIH, "{\"quantity\":4,\"price\":2.5}", workItem("order", pid, pid * 10, "check"));

        EngineStub.Received command = awaitCommands(pid, 1).get(0);
        assertEquals("COMPLETE_WORK_ITEM", command.properties().get("TKIT_CMD"));
        assertEquals(pid * 10, command.properties().get("TKIT_WORK_ITEM_ID"));
        JsonObject output = new JsonObject(command.body());
        assertEquals(10.0, output.getDouble("total"));
        assertEquals("SUCCESSFUL", output.getString("TKIT_RESOLUTION_STATUS"));
        // A null type takes all events of the instance, and exactly two are expected, start before
        // end.
        List<JsonObject> events = awaitEvents(pid, null, 2);
        assertEquals(List.of("NODE_START_EVENT", "NODE_END_EVENT"), types(events));
        assertEquals("check", events.get(0).getString("nodeName"));
        assertEquals("SUCCESSFUL", events.get(1).getString("resolution"));
        assertEquals(10.0, events.get(1).getJsonObject("variables").getDouble("total"));
        // The info is updated asynchronously, so the test waits until the step name reads "check"
        // before reading its status.
        DomainProcessInfo dpi = awaitValue(() -> info("order#" + pid), d -> "check".equals(d.getCurrentProcessStepName()));
        assertEquals(DomainProcessInfo.ProcessStatus.RUNNING, dpi.getCurrentProcessStatus());
        assertTrue(failedSteps(pid).isEmpty());
    }

    @Test
    void aFailingStepIsRetriedAsTheWorkItemAllowsThenStoredAsFailedStepWithItsIncident() throws Exception {
        // The count comes as the text "2" and is still honoured: two attempts.
        long fromInput = failingWorkItem("order", "{\"quantity\":-1,\"autoRetryEnabled\":true,\"autoRetryMaxCount\":\"2\"}");
        // The surefire settings give ORG_TKIT_RHPAM_AUTO_RETRY_MAX_ATTEMPTS=4.
        long fromEnvironment = failingWorkItem("order", "{\"quantity\":-1,\"autoRetryEnabled\":\"true\"}");
        // "many" is not a number, and the test expects 3 attempts, the count used when the input
        // gives none it can read.
        long byDefault = failingWorkItem("order", "{\"quantity\":-1,\"autoRetryEnabled\":true,\"autoRetryMaxCount\":\"many\"}");
        // A numeric 1 does not switch retries on (the text "true" above does), so only one attempt
        // is made.
        long flagOfOtherType = failingWorkItem("order", "{\"quantity\":-1,\"autoRetryEnabled\":1}");
        long noFlag = failingWorkItem("order", "{\"quantity\":-1}");

        assertEquals(2, attempts(fromInput));
        assertEquals(4, attempts(fromEnvironment));
        assertEquals(3, attempts(byDefault));
        assertEquals(1, attempts(flagOfOtherType));
        assertEquals(1, attempts(noFlag));
        // Without error information from the step, every attempt tells the central log.
        assertEquals(2, events(fromInput, "MESSAGE_EVENT").size());

        // Execution count 0 here, while a business failure below starts at 1.
        FailedStep step = awaitFailedSteps(fromInput, s -> s.size() == 1).get(0);
        assertEquals(FailedStep.FailureType.TECHNICAL_ERROR, step.getFailureType());
        assertEquals(FailedStep.FailedStepStatus.OPEN, step.getStatus());
        assertEquals("TKIT_RHPAM_1000", step.getErrorCode());
        assertEquals("RETRY", step.getResolutionOptionsString());
        assertEquals(0, step.getExecutionCount());
        assertEquals(fromInput * 10, step.getWorkItemId());
        assertEquals("check", step.getProcessStepName());
        assertEquals("tkitrhpamwih", new JsonObject(step.getHeaders()).getString("ORIG_QUEUE"));
        JsonObject incident = events(fromInput, "OPEN_INCIDENT_EVENT").get(0);
        assertEquals(step.getId(), incident.getString("incidentId"));
        assertEquals("TECHNICAL_ERROR", incident.getString("errorType"));
        JsonObject option = incident.getJsonArray("resolutionOptions").getJsonObject(0);
        assertEquals("RETRY", option.getString("key"));
        // The RETRY option points back to this application's resolution endpoint for this failed
        // step's id.
        assertEquals("http://localhost:8080/api/failedSteps/" + step.getId() + "/resolution", option.getString("callBackUrl"));
        // No command reaches the engine: the work item stays open while its incident is.
        assertTrue(commands(fromInput).isEmpty());
    }

    @Test
    void aFailedResultIsStoredAsBusinessFailedStepAndTheWorkItemStillCompleted() throws Exception {
        long pid = newId();
        // Quantity 0 is a business failure, EMPTY_ORDER: the work item is still completed, but
        // with resolution status FAILED.
        send(WIH, "{\"quantity\":0}", workItem("order", pid, pid * 10, "check"));

        JsonObject output = new JsonObject(awaitCommands(pid, 1).get(0).body());
        assertEquals("FAILED", output.getString("TKIT_RESOLUTION_STATUS"));
        assertEquals("EMPTY_ORDER", output.getString("FAILED_STEP_ERROR_CODE"));
        assertEquals("FAILED", awaitEvents(pid, "NODE_END_EVENT", 1).get(0).getString("resolution"));
        FailedStep step = awaitFailedSteps(pid, s -> s.size() == 1).get(0);
        assertEquals(FailedStep.FailureType.BUSINESS_ERROR, step.getFailureType());
        assertEquals(FailedStep.FailedStepStatus.OPEN, step.getStatus());
        assertEquals("EMPTY_ORDER", step.getErrorCode());
        assertEquals("The order has no items", step.getErrorMessage());
        assertEquals(1, step.getExecutionCount());

        // The same step failing again in that instance counts on the same failed step.
        send(WIH, "{\"quantity\":0}", workItem("order", pid, pid * 10 + 1, "check"));
        // The second work item, id pid * 10 + 1, raises the count to 2 and replaces the stored
        // work item id.
        step = awaitFailedSteps(pid, s -> s.size() == 1 && s.get(0).getExecutionCount() == 2).get(0);
        assertEquals(pid * 10 + 1, step.getWorkItemId());
    }

    @Test
    void theSuppressionPolicyOfTheStepDecidesWhichAttemptsTellTheCentralLog() throws Exception {
        // Suffix that closes each body, giving both policies exactly two attempts.
        String retryTwice = ",\"autoRetryEnabled\":true,\"autoRetryMaxCount\":\"2\"}";
        long always = failingWorkItem("failing", "{\"policy\":\"ALWAYS\"" + retryTwice);
        long ifRetryAllowed = failingWorkItem("failing", "{\"policy\":\"IF_RETRY_ALLOWED\"" + retryTwice);

        assertEquals(2, attempts(always));
        // ALWAYS sends no message to the central log on any attempt, yet its failed step still
        // holds FAIL_ALWAYS.
        assertEquals(0, events(always, "MESSAGE_EVENT").size());
        assertEquals(2, attempts(ifRetryAllowed));
        List<JsonObject> messages = events(ifRetryAllowed, "MESSAGE_EVENT");
        // IF_RETRY_ALLOWED logs one of its two attempts.
        assertEquals(1, messages.size());
        assertEquals("FAIL_IF_RETRY_ALLOWED", messages.get(0).getString("messageKey"));
        assertEquals("Failed with IF_RETRY_ALLOWED", messages.get(0).getString("description"));
        FailedStep step = awaitFailedSteps(always, s -> s.size() == 1).get(0);
        assertEquals("FAIL_ALWAYS", step.getErrorCode());
        assertEquals("Failed with ALWAYS", step.getErrorMessage());
    }

    @Test
    void aWorkItemWithoutStepServiceIsRejectedAndTheNextIsHandled() throws Exception {
        long unknown = newId();
        long next = newId();
        // Sent first, so the test shows that a rejected item does not hold up the next one on the
        // queue.
        send(WIH, "{\"quantity\":1,\"price\":1}", workItem("unknown-process", unknown, unknown * 10, "check"));
        send(WIH, "{\"quantity\":1,\"price\":5}", workItem("order", next, next * 10, "check"));

        assertEquals(5, new JsonObject(awaitCommands(next, 1).get(0).body()).getInteger("total"));
        // Nacked, it comes back (until the broker gives up on it).
        awaitEvents(unknown, "NODE_START_EVENT", 2);
        // However often it comes back, nothing completes it and no failed step is stored for it.
        assertTrue(commands(unknown).isEmpty());
        assertTrue(failedSteps(unknown).isEmpty());
    }
}
