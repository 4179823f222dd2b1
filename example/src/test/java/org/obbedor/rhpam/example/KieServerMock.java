package org.obbedor.rhpam.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.quarkus.test.common.QuarkusTestResourceLifecycleManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The KIE Server process-instance calls of the abort job, answered from the instances a test puts in
 * {@link #INSTANCES}; an abort sets state 3, and every Authorization header is kept.
 */
public class KieServerMock implements QuarkusTestResourceLifecycleManager {

    record Instance(long id, Long parent, int state) {
    }

    static final String CONTAINERS = "/server/containers/";

    static final Map<Long, Instance> INSTANCES = new ConcurrentHashMap<>();

    static final List<String> AUTHORIZATIONS = new CopyOnWriteArrayList<>();

    private HttpServer server;

    static void put(long id, Long parent, int state) {
        INSTANCES.put(id, new Instance(id, parent, state));
    }

    static int state(long id) {
        return INSTANCES.get(id).state();
    }

    @Override
    public Map<String, String> start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext(CONTAINERS, this::handle);
        server.start();
        return Map.of("quarkus.rest-client.kie-server.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/server");
    }

    @Override
    public void stop() {
        server.stop(0);
    }

    // {containerId}/processes/instances[/{id}[/processes]]
    private void handle(HttpExchange exchange) throws IOException {
        AUTHORIZATIONS.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        String[] parts = exchange.getRequestURI().getPath().substring(CONTAINERS.length()).split("/");
        String container = parts[0];
        boolean get = exchange.getRequestMethod().equals("GET");
        if (parts.length == 3 && !get) {
            for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                abort(Long.parseLong(pair.substring("instanceId=".length())));
            }
            reply(exchange, 204, null);
        } else if (parts.length == 4 && !get) {
            abort(Long.parseLong(parts[3]));
            reply(exchange, 204, null);
        } else if (parts.length == 4) {
            Instance instance = INSTANCES.get(Long.parseLong(parts[3]));
            reply(exchange, instance == null ? 404 : 200, instance == null ? "Unknown instance" : json(instance, container));
        } else {
            long parent = Long.parseLong(parts[3]);
            reply(exchange, 200, INSTANCES.values().stream().filter(i -> Long.valueOf(parent).equals(i.parent()))
                    .map(i -> json(i, container)).collect(Collectors.joining(",", "{\"process-instance\":[", "]}")));
        }
    }

    private static void abort(long id) {
        INSTANCES.computeIfPresent(id, (key, instance) -> new Instance(id, instance.parent(), 3));
    }

    private static String json(Instance instance, String container) {
        return "{\"process-instance-id\":" + instance.id() + ",\"process-instance-state\":" + instance.state()
                + ",\"container-id\":\"" + container + "\"}";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
