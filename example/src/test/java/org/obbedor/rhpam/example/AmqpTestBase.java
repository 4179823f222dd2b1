package org.obbedor.rhpam.example;

import static org.awaitility.Awaitility.await;

import io.quarkus.narayana.jta.QuarkusTransaction;
import io.quarkus.test.common.QuarkusTestResource;
import io.vertx.core.json.JsonObject;

import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.persistence.EntityManager;

import org.obbedor.rhpam.quarkus.domain.models.DomainProcessInfo;
import org.obbedor.rhpam.quarkus.domain.models.FailedStep;
import org.obbedor.rhpam.quarkus.domain.models.StageFlag;
import org.obbedor.rhpam.quarkus.messaging.common.MessageUtil;
import org.obbedor.rhpam.stubs.EngineStub;

/**
 * What the tests share: the engine's side of the queues (send, and what arrived on the central log and the
 * command queue, per process instance) and the rows of the library's tables.
 */
@QuarkusTestResource(BrokerResource.class)
@QuarkusTestResource(KieServerResource.class)
abstract class AmqpTestBase {

    static final Duration TIMEOUT = Duration.ofSeconds(30);

    // Each test takes its own process instance ids, as the queues and tables outlive a test.
    private static final AtomicLong IDS = new AtomicLong(1000);

    @Inject
    EntityManager em;

    static long newId() {
        return IDS.incrementAndGet();
    }

    static String date(long millis) {
        return MessageUtil.dateToString(new Date(millis));
    }

    static void send(String queue, String body, Map<String, Object> properties) throws Exception {
        EngineStub.send(BrokerResource.HOST, BrokerResource.port, queue, body, properties);
    }

    /** A work item of process {@code processId} for instance pid, whose domain reference is order#pid. */
    static Map<String, Object> workItem(String processId, long pid, long workItemId, String step) {
        Map<String, Object> p = new HashMap<>();
        p.put("TKIT_PROCESS_INSTANCE_ID", pid);
        p.put("TKIT_WORK_ITEM_ID", workItemId);
        p.put("TKIT_PROCESS_ID", processId);
        p.put("TKIT_PROCESS_NAME", "Order");
        p.put("TKIT_NODE_NAME", step);
        p.put("TKIT_NODE_ID", 3L);
        p.put("TKIT_REFERENCE_KEY", "order");
        p.put("TKIT_REFERENCE_BID", pid);
        p.put("TKIT_DEPLOYMENT_ID", "c1");
        return p;
    }

    /** The central-log events of one process instance, in the order they arrived. */
    static List<JsonObject> events(long pid, String type) {
        return BrokerResource.CENTRAL_LOG.stream().map(r -> new JsonObject(r.body()))
                .filter(e -> String.valueOf(pid).equals(e.getString("processInstanceId")))
                .filter(e -> type == null || type.equals(e.getString("processEventType")))
                .collect(Collectors.toList());
    }

    static List<String> types(List<JsonObject> events) {
        return events.stream().map(e -> e.getString("processEventType")).collect(Collectors.toList());
    }

    static List<JsonObject> awaitEvents(long pid, String type, int count) {
        return await().atMost(TIMEOUT).until(() -> events(pid, type), list -> list.size() >= count);
    }

    /** The commands to the engine for one process instance. */
    static List<EngineStub.Received> commands(long pid) {
        return BrokerResource.COMMANDS.stream()
                .filter(c -> Long.valueOf(pid).equals(c.properties().get("TKIT_PROCESS_INSTANCE_ID")))
                .collect(Collectors.toList());
    }

    static List<EngineStub.Received> awaitCommands(long pid, int count) {
        return await().atMost(TIMEOUT).until(() -> commands(pid), list -> list.size() >= count);
    }

    static <T> T awaitValue(Callable<T> value, Predicate<T> condition) {
        return await().atMost(TIMEOUT).until(value, condition::test);
    }

    <T> T tx(Callable<T> work) {
        return QuarkusTransaction.requiringNew().call(work);
    }

    /** The domain process info row, stage flags loaded; null if there is none. */
    DomainProcessInfo info(String id) {
        return tx(() -> {
            DomainProcessInfo dpi = em.find(DomainProcessInfo.class, id);
            if (dpi != null) {
                dpi.getStageFlags().size();
            }
            return dpi;
        });
    }

    /** The application's row for its domain object, with stage flags of the given status per process id. */
    void createInfo(String id, Long currentInstance, Map<String, DomainProcessInfo.ProcessStatus> flags) {
        tx(() -> {
            DomainProcessInfo dpi = new DomainProcessInfo();
            dpi.setId(id);
            dpi.setProcessActive(true);
            dpi.setCurrentProcessInstanceId(currentInstance);
            dpi.setCurrentProcessStatus(currentInstance == null ? null : DomainProcessInfo.ProcessStatus.RUNNING);
            flags.forEach((process, status) -> {
                StageFlag flag = new StageFlag();
                flag.setStatus(status);
                flag.setDate(new Date());
                dpi.getStageFlags().put(process, flag);
            });
            em.persist(dpi);
            return dpi;
        });
    }

    /** The failed steps of one process instance, oldest change first. */
    List<FailedStep> failedSteps(long pid) {
        return tx(() -> em.createQuery("SELECT f FROM FailedStep f WHERE f.processInstanceId = :pid"
                + " ORDER BY f.modificationDate", FailedStep.class).setParameter("pid", pid).getResultList());
    }

    List<FailedStep> awaitFailedSteps(long pid, Predicate<List<FailedStep>> condition) {
        return awaitValue(() -> failedSteps(pid), condition);
    }
}
