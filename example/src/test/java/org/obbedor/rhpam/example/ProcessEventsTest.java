/*
 * Tests the application's handling of engine events from end to end. Each test puts process and
 * node events on tkitrhpamjbpmevents through the embedded broker, with properties built by event
 * and node. It then polls, up to the 30 second limit, for what the application produces:
 * central-log events, DomainProcessHistory rows read through the DAO, the DomainProcessInfo row
 * with its stage flags, and FailedStep rows. Each test takes fresh instance ids from newId, so the
 * messages and rows left by other tests never match its filters.
 */
package org.obbedor.rhpam.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ext.api.centrallog.api.ProcessMessageEventEmitter;
import ext.api.centrallog.model.MessageEvent;
import ext.api.centrallog.model.Severity;

import io.quarkus.test.junit.QuarkusTest;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.control.ActivateRequestContext;
import javax.inject.Inject;

import org.junit.jupiter.api.Test;
import org.obbedor.rhpam.quarkus.domain.daos.DomainProcessHistoryDAO;
import org.obbedor.rhpam.quarkus.domain.models.DomainProcessHistory;
import org.obbedor.rhpam.quarkus.domain.models.DomainProcessInfo;
import org.obbedor.rhpam.quarkus.domain.models.DomainProcessInfo.ProcessStatus;
import org.obbedor.rhpam.quarkus.domain.models.FailedStep;
import org.obbedor.rhpam.stubs.EngineStub;

/**
 * Process and node events from the engine on tkitrhpamjbpmevents.
 */
@QuarkusTest
class ProcessEventsTest extends AmqpTestBase {

    /**
     * The inbound queue on which the engine publishes its events.
     */
    static final String EVENTS = "tkitrhpamjbpmevents";

    @Inject
    DomainProcessHistoryDAO historyDAO;

    @Inject
    ProcessMessageEventEmitter messageEventEmitter;

    /**
     * Properties of a process-level event. pid is the instance id and bid the business id; with
     * reference key order, the row these tests read is order#bid. The date goes through
     * MessageUtil, the same format the application parses.
     */
    static Map<String, Object> event(String type, long pid, long bid, long time) {
        Map<String, Object> p = new HashMap<>();
        p.put("TKIT_PROCESS_LOG_EVENT", type);
        p.put("TKIT_PROCESS_INSTANCE_ID", pid);
        p.put("TKIT_PROCESS_ID", "order");
        p.put("TKIT_PROCESS_NAME", "Order");
        p.put("TKIT_REFERENCE_KEY", "order");
        p.put("TKIT_REFERENCE_BID", bid);
        p.put("TKIT_DEPLOYMENT_ID", "c1");
        p.put("TKIT_EXECUTION_DATE", date(time));
        return p;
    }

    /**
     * Adds the node fields to a process event. The node id is 2 for every node in these tests.
     */
    static Map<String, Object> node(String type, long pid, long bid, long time, String name, String nodeType) {
        Map<String, Object> p = event(type, pid, bid, time);
        p.put("TKIT_NODE_NAME", name);
        p.put("TKIT_NODE_ID", 2L);
        p.put("TKIT_NODE_TYPE", nodeType);
        return p;
    }

    @Test
    @ActivateRequestContext
    void eventsOfOneInstanceKeepItsHistoryAndDomainRowAndReachTheCentralLog() throws Exception {
        long pid = newId();
        long t = System.currentTimeMillis();
        // No current instance and no flags, so every value asserted below was written by the
        // events.
        createInfo("order#" + pid, null, Map.of());

        // The start event's JSON body carries TENANT_ID, which must reappear in the central-log
        // metadata.
        send(EVENTS, "{\"TENANT_ID\":\"t1\"}", event("PROCESS_START", pid, pid, t));
        send(EVENTS, "{}", node("NODE_START", pid, pid, t + 1000, "check", "WORK_ITEM"));
        Map<String, Object> nodeEnd = node("NODE_END", pid, pid, t + 2000, "check", "WORK_ITEM");
        nodeEnd.put("TKIT_RESOLUTION_STATUS", "SUCCESSFUL");
        send(EVENTS, "{}", nodeEnd);
        Map<String, Object> end = event("PROCESS_END", pid, pid, t + 3000);
        // PROP_PROCESS_ERROR false marks a normal end, and the outcome reaches the metadata under
        // the key outcome.
        end.put("PROP_PROCESS_ERROR", false);
        end.put("PROP_PROCESS_OUTCOME", "done");
        send(EVENTS, "{}", end);

        // A null type counts every event of the instance. All four must arrive, in the order they
        // were sent.
        List<JsonObject> events = awaitEvents(pid, null, 4);
        assertEquals(List.of("PROCESS_START_EVENT", "NODE_START_EVENT", "NODE_END_EVENT", "PROCESS_END_EVENT"), types(events));
        JsonObject start = events.get(0);
        assertEquals("t1", start.getJsonObject("metadata").getString("TENANT_ID"));
        // The start event carries the URL of this application's abort endpoint for the instance.
        assertEquals("http://localhost:8080/api/processInstances/" + pid + "/abortRequest",
                start.getJsonObject("metadata").getString("ABORT_PROCESS_URL"));
        assertEquals("check", events.get(1).getString("nodeName"));
        assertEquals("SUCCESSFUL", events.get(2).getString("resolution"));
        // The process end is SUCCESSFUL as well, because PROP_PROCESS_ERROR was false; the next
        // test sends true and gets FAILED.
        assertEquals("SUCCESSFUL", events.get(3).getString("resolution"));
        assertEquals("done", events.get(3).getJsonObject("metadata").getString("outcome"));

        List<DomainProcessHistory> history = awaitValue(
                () -> historyDAO.find("order", String.valueOf(pid), "order", ProcessStatus.COMPLETED), h -> h.size() == 1);
        assertNotNull(history.get(0).getStartTimestamp());
        assertNotNull(history.get(0).getEndTimestamp());
        // The other two forms by which an application reads that history (they need a request context).
        assertEquals(ProcessStatus.COMPLETED, historyDAO.find(String.valueOf(pid)).getStatus());
        assertEquals(1, historyDAO.find(List.of(String.valueOf(pid))).size());
        DomainProcessInfo dpi = info("order#" + pid);
        assertEquals(ProcessStatus.COMPLETED, dpi.getCurrentProcessStatus());
        assertEquals(false, dpi.isProcessActive());
        assertEquals(pid, dpi.getCurrentProcessInstanceId());
        assertEquals("check", dpi.getCurrentProcessStepName());
        assertEquals("COMPLETED", dpi.getCurrentProcessStepStatus());
        // The step time is the NODE_END's date, t + 2000, and not the process end at t + 3000.
        assertEquals(t + 2000, dpi.getCurrentProcessStepTime().getTime());
        assertEquals(ProcessStatus.COMPLETED, dpi.getStageFlags().get("order").getStatus());
        // The stage flag of process order keeps the instance id as its info.
        assertEquals(String.valueOf(pid), dpi.getStageFlags().get("order").getInfo());
    }

    @Test
    void nodeEventsNotNewerThanTheStoredStepTimeLeaveTheRowAlone() throws Exception {
        long pid = newId();
        long t = System.currentTimeMillis();
        createInfo("order#" + pid, null, Map.of());
        send(EVENTS, "{}", node("NODE_START", pid, pid, t, "first", "WORK_ITEM"));
        // Waits until the first start is applied, so the two stale events below are compared with
        // its time t.
        awaitValue(() -> info("order#" + pid), dpi -> "first".equals(dpi.getCurrentProcessStepName()));

        // Same time t as the stored step, so it is not newer and the row ignores it.
        send(EVENTS, "{}", node("NODE_START", pid, pid, t, "same-time", "WORK_ITEM"));
        // Dated t - 1000, older than the stored step, so it is ignored as well.
        send(EVENTS, "{}", node("NODE_END", pid, pid, t - 1000, "older", "WORK_ITEM"));
        // The channel takes one event after the other: once this later one is stored, the two before it are done.
        long marker = newId();
        send(EVENTS, "{}", event("PROCESS_START", marker, marker, t));
        awaitEvents(marker, "PROCESS_START_EVENT", 1);
        // Waits for both the marker's central-log event and its history row, so that both kinds of
        // output of the earlier events are finished.
        awaitValue(() -> historyDAO.find("order", String.valueOf(marker), "order", ProcessStatus.RUNNING), h -> h.size() == 1);

        // All three events of pid reach the central log; only the domain row skips the stale ones.
        assertEquals(3, events(pid, null).size());
        DomainProcessInfo dpi = info("order#" + pid);
        assertEquals("first", dpi.getCurrentProcessStepName());
        assertEquals("IN_EXECUTION", dpi.getCurrentProcessStepStatus());
        // The time is still t from the first start; neither stale date was written.
        assertEquals(t, dpi.getCurrentProcessStepTime().getTime());
    }

    @Test
    void failedSubProcessEndStoresAFailedStepThatItsParentNodeEndCopies() throws Exception {
        long parent = newId();
        long sub = newId();
        long t = System.currentTimeMillis();
        // A row for the parent with a current instance set, so its status starts as RUNNING.
        createInfo("order#" + parent, parent, Map.of());
        Map<String, Object> subStart = event("PROCESS_START", sub, parent, t);
        subStart.put("TKIT_PROCESS_ID", "payment");
        subStart.put("TKIT_PROCESS_NAME", "Payment");
        // The sub-process carries the parent's business id and names the parent, so its updates
        // land on the parent's row order#parent.
        subStart.put("TKIT_PARENT_PROCESS_INSTANCE_ID", parent);
        send(EVENTS, "{}", subStart);
        // A copy of the start, so the end has the same ids; only the type, date, error flag and
        // outcome change.
        Map<String, Object> subEnd = new HashMap<>(subStart);
        subEnd.put("TKIT_PROCESS_LOG_EVENT", "PROCESS_END");
        subEnd.put("TKIT_EXECUTION_DATE", date(t + 1000));
        // An error flag of true with outcome CARD_DECLINED turns the end into a business error
        // with that code.
        subEnd.put("PROP_PROCESS_ERROR", true);
        subEnd.put("PROP_PROCESS_OUTCOME", "CARD_DECLINED");
        send(EVENTS, "{}", subEnd);

        JsonObject subEndEvent = awaitEvents(sub, "PROCESS_END_EVENT", 1).get(0);
        FailedStep subStep = awaitFailedSteps(sub, s -> s.size() == 1).get(0);
        assertEquals(FailedStep.FailureType.BUSINESS_ERROR, subStep.getFailureType());
        assertEquals(FailedStep.FailedStepStatus.OPEN, subStep.getStatus());
        assertEquals("CARD_DECLINED", subStep.getErrorCode());
        assertEquals(String.valueOf(parent), subStep.getParentProcessInstanceId());
        assertEquals("FAILED", subEndEvent.getString("resolution"));
        // The central-log end event refers to the new failed step by its id.
        assertEquals(subStep.getId(), subEndEvent.getJsonObject("metadata").getString("failedStepId"));
        // The history is keyed by the parent's business id, but it is recorded under process
        // payment with status ERROR.
        assertEquals(1, awaitValue(() -> historyDAO.find("order", String.valueOf(parent), "payment", ProcessStatus.ERROR),
                h -> h.size() == 1).size());
        // Not the top-level process: the row keeps its status, only the stage flag shows the error.
        DomainProcessInfo dpi = info("order#" + parent);
        assertEquals(ProcessStatus.ERROR, dpi.getStageFlags().get("payment").getStatus());
        assertEquals(ProcessStatus.RUNNING, dpi.getCurrentProcessStatus());

        // The parent's node for the sub-process ends, naming the sub-process instance through
        // TKIT_SUB_PROCESS_ID.
        Map<String, Object> nodeEnd = node("NODE_END", parent, parent, t + 2000, "Payment", "SUB_PROCESS");
        nodeEnd.put("TKIT_SUB_PROCESS_ID", sub);
        // Sent as SUCCESSFUL, but reported FAILED below because the named sub-process has an OPEN
        // failed step.
        nodeEnd.put("TKIT_RESOLUTION_STATUS", "SUCCESSFUL");
        send(EVENTS, "{}", nodeEnd);

        JsonObject nodeEndEvent = awaitEvents(parent, "NODE_END_EVENT", 1).get(0);
        assertEquals("FAILED", nodeEndEvent.getString("resolution"));
        assertEquals(subStep.getId(), nodeEndEvent.getJsonObject("metadata").getString("failedStepId"));
        // A second failed step appears under the parent's id, copied from the sub-process's one
        // and carrying the node name Payment.
        FailedStep copy = awaitFailedSteps(parent, s -> s.size() == 1).get(0);
        assertEquals(FailedStep.FailedStepStatus.OPEN, copy.getStatus());
        assertEquals(FailedStep.FailureType.BUSINESS_ERROR, copy.getFailureType());
        assertEquals("CARD_DECLINED", copy.getErrorCode());
        assertEquals("Payment", copy.getProcessStepName());
        // The top-level process now carries the failure, so the row's own status becomes ERROR.
        dpi = awaitValue(() -> info("order#" + parent), d -> d.getCurrentProcessStatus() == ProcessStatus.ERROR);
        assertEquals("ERROR", dpi.getCurrentProcessStepStatus());

        // Once the sub-process's step is resolved, the node ends as sent and nothing more is copied.
        tx(() -> {
            // Closing the sub-process's step directly in the table stands for its resolution.
            em.find(FailedStep.class, subStep.getId()).setStatus(FailedStep.FailedStepStatus.CLOSED);
            return null;
        });
        // Dated t + 3000, later than the stored step at t + 2000, so the row takes this node end.
        nodeEnd.put("TKIT_EXECUTION_DATE", date(t + 3000));
        send(EVENTS, "{}", nodeEnd);
        assertEquals("SUCCESSFUL", awaitEvents(parent, "NODE_END_EVENT", 2).get(1).getString("resolution"));
        awaitValue(() -> info("order#" + parent), d -> "COMPLETED".equals(d.getCurrentProcessStepStatus()));
        // Still one: the closed step was not copied again.
        assertEquals(1, failedSteps(parent).size());
    }

    @Test
    void anEventOfUnknownTypeIsRejectedAndTheNextIsHandled() throws Exception {
        long unknown = newId();
        long next = newId();
        long t = System.currentTimeMillis();
        // The count of killed messages before this test, because the counter is shared by all
        // tests on this queue.
        long dropped = BrokerResource.dropped(EVENTS);
        // PROCESS_PAUSED is not an event type the application handles.
        send(EVENTS, "{}", event("PROCESS_PAUSED", unknown, unknown, t));
        send(EVENTS, "{}", event("PROCESS_START", next, next, t));

        // The next message is handled, so the rejected one does not block the queue.
        awaitEvents(next, "PROCESS_START_EVENT", 1);
        awaitValue(() -> historyDAO.find("order", String.valueOf(next), "order", ProcessStatus.RUNNING), h -> h.size() == 1);
        // The rejected event produced nothing on the central log.
        assertTrue(events(unknown, null).isEmpty());
        // Rejected: the broker drops it rather than handing it out again.
        awaitValue(() -> BrokerResource.dropped(EVENTS), d -> d == dropped + 1);
    }

    @Test
    void aMessageEventOfTheApplicationReachesTheProcessLogEventsQueue() throws Exception {
        MessageEvent event = new MessageEvent();
        event.setProcessInstanceId(String.valueOf(newId()));
        event.setMessageKey("ORDER_LATE");
        event.setSeverity(Severity.ERROR);
        // Emitted from the test through the library's emitter bean, not through the engine queues.
        messageEventEmitter.emitProcessMessageEvent(event);

        // Read with a receiver of its own, because BrokerResource does not collect this queue. It
        // waits up to TIMEOUT for one message.
        List<EngineStub.Received> received = EngineStub.receive(BrokerResource.HOST, BrokerResource.port,
                "jms.queue.process-log-events", 1, TIMEOUT);
        assertEquals(1, received.size());
        JsonObject body = new JsonObject(received.get(0).body());
        assertEquals(event.getProcessInstanceId(), body.getString("processInstanceId"));
        assertEquals("ORDER_LATE", body.getString("messageKey"));
        // The severity enum is serialised by its name.
        assertEquals("ERROR", body.getString("severity"));
    }
}
