// Stand-in for the external task API that UserTaskListener posts to: keeps the tasks in memory and logs
// what it gets. POST /tasks (a CreateTaskRequest), POST /tasks/{deploymentId}/{processInstanceId}/{taskId}/complete
// (a TaskCompleteRequest), GET /tasks (every kept task). Usage: TaskApiStub [port], default 8280.
package org.obbedor.rhpam.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TaskApiStub {

    private static final Logger log = LoggerFactory.getLogger(TaskApiStub.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, ObjectNode> tasks = new LinkedHashMap<>();

    private TaskApiStub() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8280;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/tasks", new TaskApiStub()::handle);
        server.start();
        log.info("Task API stand-in on http://127.0.0.1:{}/tasks", port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().replaceAll("/+$", "").split("/");
            if ("GET".equals(method) && path.length == 2) {
                ArrayNode all = MAPPER.createArrayNode();
                synchronized (tasks) {
                    all.addAll(tasks.values());
                }
                reply(exchange, 200, all);
            } else if ("POST".equals(method) && path.length == 2) {
                reply(exchange, 201, create(MAPPER.readTree(exchange.getRequestBody())));
            } else if ("POST".equals(method) && path.length == 6 && "complete".equals(path[5])) {
                ObjectNode task = complete(path[2], path[3], path[4], MAPPER.readTree(exchange.getRequestBody()));
                reply(exchange, task == null ? 404 : 200, task == null ? MAPPER.createObjectNode().put("error", "unknown task " + path[4]) : task);
            } else {
                reply(exchange, 404, MAPPER.createObjectNode().put("error", method + " " + exchange.getRequestURI() + " not served"));
            }
        } catch (IOException e) {
            // Unreadable JSON lands here as well.
            log.warn("Bad request: {}", e.toString());
            reply(exchange, 400, MAPPER.createObjectNode().put("error", e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private ObjectNode create(JsonNode request) {
        String id = request.path("jbpmTask").path("taskInstanceId").asText();
        ObjectNode task = MAPPER.createObjectNode().put("id", id).put("status", "CREATED");
        task.set("request", request);
        synchronized (tasks) {
            tasks.put(id, task);
        }
        log.info("Created task {}:\n{}", id, task.toPrettyString());
        return task;
    }

    private ObjectNode complete(String deploymentId, String processInstanceId, String taskId, JsonNode body) {
        ObjectNode task;
        synchronized (tasks) {
            task = tasks.get(taskId);
            if (task == null) {
                log.warn("Completion for unknown task {}: {}", taskId, body);
                return null;
            }
            task.put("status", "COMPLETED").put("completedDeploymentId", deploymentId)
                    .put("completedProcessInstanceId", processInstanceId);
            task.set("completion", body);
        }
        log.info("Completed task {}:\n{}", taskId, task.toPrettyString());
        return task;
    }

    private static void reply(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
