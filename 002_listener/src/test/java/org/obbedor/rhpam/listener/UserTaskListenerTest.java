/*
 * Runs UserTaskListener against an in-process HTTP server on a free loopback port. That server
 * queues each body posted to /tasks and answers 201. The tests read the queued JSON to check the
 * callback URL and the text encoding. They also check that broken events or an unreachable API
 * neither post nor throw. KieServerEnvironment is static, so each test resets the server id first.
 */
package org.obbedor.rhpam.listener;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.kie.api.task.TaskContext;
import org.kie.api.task.TaskEvent;
import org.kie.api.task.model.Task;
import org.kie.api.task.model.TaskData;
import org.kie.server.api.KieServerEnvironment;

/** Callback URL rules and the paths where the listener must post nothing and throw nothing. */
class UserTaskListenerTest {

    /**
     * The path expected for deployment "dep" and task id 5, the values the task() mock returns.
     */
    private static final String STATES_PATH = "/services/rest/server/containers/dep/tasks/5/states";

    /**
     * Shared by all tests and emptied in clear(), so posts from one test cannot reach another
     * test's checks.
     */
    private static final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();

    private static HttpServer api;

    private static String apiUrl;

    @BeforeAll
    static void startApi() throws IOException {
        // Port 0 takes a free port, which is read back below to build apiUrl.
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/tasks", exchange -> {
            // The whole body is read as UTF-8 before answering, so the queue holds the exact JSON
            // the listener sent.
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        api.start();
        apiUrl = "http://127.0.0.1:" + api.getAddress().getPort() + "/tasks";
    }

    @AfterAll
    static void stopApi() {
        api.stop(0);
    }

    @BeforeEach
    void clear() {
        bodies.clear();
        // The server id "srv" becomes the first label of the host in the namespace case.
        KieServerEnvironment.setServerId("srv");
    }

    @Test
    void namespaceGivesTheClusterServiceUrl() throws Exception {
        // With namespace "ns", the callback host is serverId.namespace.svc.cluster.local on port
        // 8080.
        new UserTaskListener(apiUrl, "ns").afterTaskAddedEvent(event(task()));
        assertEquals("http://srv.ns.svc.cluster.local:8080" + STATES_PATH, postedCallback());
    }

    @Test
    void withoutNamespaceTheServerNameStandsInForAMissingServerId() throws Exception {
        // Skipped unless KIE_SERVER_LOCATION is unset, so the expected URL below is checked only
        // without that variable.
        assumeTrue(System.getenv("KIE_SERVER_LOCATION") == null);
        KieServerEnvironment.setServerId(null);
        KieServerEnvironment.setServerName("kie-name");
        new UserTaskListener(apiUrl).afterTaskAddedEvent(event(task()));
        assertEquals("http://kie-name:8080" + STATES_PATH, postedCallback());
    }

    @Test
    void textOutsideLatin1ArrivesIntact() throws Exception {
        Task task = task();
        // Characters outside ISO-8859-1 (ü, €, Ł, ✓) expose a body encoded in a narrower charset.
        when(task.getName()).thenReturn("Prüfung € Łódź");
        when(task.getTaskData().getTaskInputVariables()).thenReturn(Map.of("note", "€ 5"));
        when(task.getTaskData().getTaskOutputVariables()).thenReturn(Map.of("remark", "ok ✓"));
        UserTaskListener listener = new UserTaskListener(apiUrl, "ns");
        listener.afterTaskAddedEvent(event(task));
        // Completion posts a second body, so the queue holds the created-task JSON first and then
        // the completion JSON.
        listener.afterTaskCompletedEvent(event(task));
        ObjectMapper mapper = new ObjectMapper();
        JsonNode created = mapper.readTree(bodies.poll());
        assertEquals("Prüfung € Łódź", created.get("taskName").asText());
        assertEquals("€ 5", created.get("additionalContentList").get(0).get("value").asText());
        assertEquals("ok ✓", mapper.readTree(bodies.poll()).get("resolutionParameters").get("remark").asText());
    }

    @Test
    void missingTaskOrTaskDataPostsNothing() {
        UserTaskListener listener = new UserTaskListener(apiUrl);
        // An unstubbed Mockito mock returns null from getTaskData, which covers a task without
        // data.
        Task withoutData = mock(Task.class);
        for (TaskEvent event : new TaskEvent[] {event(null), event(withoutData)}) {
            assertDoesNotThrow(() -> listener.afterTaskAddedEvent(event));
            assertDoesNotThrow(() -> listener.afterTaskCompletedEvent(event));
        }
        assertTrue(bodies.isEmpty());
    }

    @Test
    void unreachableApiIsOnlyLogged() throws IOException {
        int closedPort;
        // Binding port 0 and then closing the socket leaves a local port with nothing listening,
        // so the post fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        UserTaskListener listener = new UserTaskListener("http://127.0.0.1:" + closedPort + "/tasks");
        TaskEvent event = event(task());
        assertDoesNotThrow(() -> listener.afterTaskAddedEvent(event));
        assertDoesNotThrow(() -> listener.afterTaskCompletedEvent(event));
    }

    private static String postedCallback() throws Exception {
        // poll does not wait, so the listener's post must be finished when its hook returns.
        String body = bodies.poll();
        return new ObjectMapper().readTree(body).get("callbackURL").asText();
    }

    private static Task task() {
        // A minimal task: deployment "dep", process instance 7, task id 5 and empty variable maps.
        TaskData data = mock(TaskData.class);
        when(data.getDeploymentId()).thenReturn("dep");
        when(data.getProcessInstanceId()).thenReturn(7L);
        when(data.getTaskInputVariables()).thenReturn(Map.of());
        when(data.getTaskOutputVariables()).thenReturn(Map.of());
        Task task = mock(Task.class);
        when(task.getId()).thenReturn(5L);
        when(task.getTaskData()).thenReturn(data);
        return task;
    }

    private static TaskEvent event(Task task) {
        TaskContext context = mock(TaskContext.class);
        when(context.getUserId()).thenReturn("john");
        TaskEvent event = mock(TaskEvent.class);
        when(event.getTask()).thenReturn(task);
        when(event.getTaskContext()).thenReturn(context);
        return event;
    }
}
