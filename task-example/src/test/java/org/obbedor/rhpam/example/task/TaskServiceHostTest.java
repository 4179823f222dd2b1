/*
 * Starts an HTTP server on a free port that records the path and JSON body of each request in a
 * queue and answers 201, then builds one TaskServiceHost for all tests with a UserTaskListener
 * pointed at that server. Each test drives the host and takes the recorded requests off the queue
 * in order through next(). next() waits up to ten seconds, so a request that arrives after the
 * host call returns is still caught. The queue is emptied before each test. The host is shared, so
 * task ids keep growing across tests.
 */
package org.obbedor.rhpam.example.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.kie.server.api.KieServerEnvironment;
import org.obbedor.rhpam.listener.UserTaskListener;

/** UserTaskListener as jBPM's task service calls it, posting to an API of the test's own. */
class TaskServiceHostTest {

    /**
     * The test never calls this URL; it is only compared against the callbackURL the listener
     * builds from it.
     */
    private static final String KIE_URL = "http://kie.test:8080";

    /** Path and JSON body of each request the API got. */
    private static final BlockingQueue<Map.Entry<String, JsonNode>> posts = new LinkedBlockingQueue<>();

    private static HttpServer api;

    private static TaskServiceHost host;

    @BeforeAll
    static void start() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Port 0 lets the system choose a free port, which is read back for the API URL.
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/tasks", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The handler runs on the server's thread while the test polls on its own, which the
            // blocking queue bridges.
            posts.add(Map.entry(exchange.getRequestURI().getPath(), mapper.readTree(body)));
            // A length of -1 sends the 201 with no body.
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        api.start();
        // The id is set before any task is added; the first test expects it as the posted source.
        KieServerEnvironment.setServerId("test-server");
        String apiUrl = "http://127.0.0.1:" + api.getAddress().getPort() + "/tasks";
        host = new TaskServiceHost(new UserTaskListener(apiUrl, null, KIE_URL));
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
        api.stop(0);
    }

    @BeforeEach
    void clear() {
        // This drops requests left over from an earlier test, such as a creation that test did not
        // take.
        posts.clear();
    }

    @Test
    void addedTaskIsPostedAsCreateTaskRequest() throws Exception {
        long taskId = host.addTask();

        Map.Entry<String, JsonNode> post = next();
        assertEquals("/tasks", post.getKey());
        JsonNode request = post.getValue();
        assertEquals("test-server", request.get("source").asText());
        assertEquals("Approve order", request.get("taskName").asText());
        assertEquals("mary", request.at("/userReference/userId").asText());
        // The potential owners are joined in the order addTask adds them: the user first, then the
        // group.
        assertEquals("john,approvers", request.at("/orgaReference/orgaId").asText());
        assertEquals(KIE_URL + "/services/rest/server/containers/" + TaskServiceHost.DEPLOYMENT_ID
                + "/tasks/" + taskId + "/states", request.get("callbackURL").asText());
        assertEquals(TaskServiceHost.DEPLOYMENT_ID, request.at("/jbpmTask/deploymentId").asText());
        assertEquals(TaskServiceHost.PROCESS_ID, request.at("/jbpmTask/processId").asText());
        assertEquals(TaskServiceHost.PROCESS_INSTANCE_ID, request.at("/jbpmTask/processInstanceId").asLong());
        assertEquals(taskId, request.at("/jbpmTask/taskInstanceId").asLong());
        Map<String, String> inputs = new HashMap<>();
        request.get("additionalContentList").forEach(c -> inputs.put(c.get("key").asText(), c.get("value").asText()));
        // asText turns both the number 250 and the string "250" into "250", so this check holds
        // either way.
        assertEquals(Map.of("orderId", "A-1001", "amount", "250"), inputs);
    }

    @Test
    void completedTaskIsPostedAsTaskCompleteRequest() throws Exception {
        long taskId = host.addTask();
        // The creation request is taken off first, so the next call gets the completion request.
        next();
        host.completeTask(taskId);

        Map.Entry<String, JsonNode> post = next();
        assertEquals("/tasks/" + TaskServiceHost.DEPLOYMENT_ID + "/" + TaskServiceHost.PROCESS_INSTANCE_ID + "/"
                + taskId + "/complete", post.getKey());
        JsonNode request = post.getValue();
        assertEquals(TaskServiceHost.USER, request.get("author").asText());
        assertNotNull(request.get("resolutionDate"));
        // The values are compared as strings, so a JSON boolean true would convert to Boolean and
        // fail against "true".
        assertEquals(Map.of("approved", "true", "remark", "fine"),
                new ObjectMapper().convertValue(request.get("resolutionParameters"), Map.class));
    }

    private static Map.Entry<String, JsonNode> next() throws InterruptedException {
        // poll gives null when nothing arrives within ten seconds, which assertNotNull turns into
        // a failure with this message.
        Map.Entry<String, JsonNode> post = posts.poll(10, TimeUnit.SECONDS);
        assertNotNull(post, "the task API got no request");
        return post;
    }
}
