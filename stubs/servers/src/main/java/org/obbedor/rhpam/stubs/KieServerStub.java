// Stand-in for the KIE Server REST API, only its process-instance calls that the abort job makes:
// keeps process instances in memory, checks Basic credentials, and sets state 3 on abort.
package org.obbedor.rhpam.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class KieServerStub {

    private static final Logger log = LoggerFactory.getLogger(KieServerStub.class);

    private static final String BASE = "/services/rest/server/containers/";

    private static final int ACTIVE = 1;

    private static final int ABORTED = 3;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String USAGE = String.join("\n",
            "Usage: java -Dkie.user=USER -Dkie.pwd=PASSWORD [-Dport=8180] KieServerStub INSTANCE...",
            "INSTANCE is id:state:parentId:containerId, parentId '-' for none; e.g. 10:1:-:c1 11:1:10:c1 12:2:10:c1");

    private record Instance(long id, int state, Long parentId, String containerId) {
    }

    // The server's default executor is its one dispatcher thread, so the map needs no locking.
    private final Map<Long, Instance> instances = new LinkedHashMap<>();

    private final String expectedAuthorization;

    private KieServerStub(String user, String password, List<String> specs) {
        this.expectedAuthorization = "Basic " + Base64.getEncoder()
                .encodeToString((user + ':' + password).getBytes(StandardCharsets.UTF_8));
        for (String spec : specs) {
            String[] f = spec.split(":", 4);
            if (f.length != 4) {
                throw new IllegalArgumentException("Not id:state:parentId:containerId: " + spec);
            }
            long id = Long.parseLong(f[0]);
            instances.put(id, new Instance(id, Integer.parseInt(f[1]), f[2].equals("-") ? null : Long.valueOf(f[2]), f[3]));
        }
    }

    /**
     * Serves the instances (specs {@code id:state:parentId:containerId}) on 127.0.0.1:port; {@code stop(0)} ends it.
     */
    public static HttpServer start(int port, String user, String password, List<String> instanceSpecs) throws IOException {
        KieServerStub stub = new KieServerStub(user, password, instanceSpecs);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Only paths under containers/ have a handler, so a request such as GET
        // /services/rest/server, which KIE Server answers with its server info, gets a 404 here.
        server.createContext(BASE, stub::handle);
        server.start();
        log.info("KIE Server stand-in on http://127.0.0.1:{}/services/rest/server with {} instances",
                server.getAddress().getPort(), stub.instances.size());
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"KIE Server\"");
                reply(exchange, 401, "Unauthorized");
                return;
            }
            // {containerId}/processes/instances[/{id}[/processes]]
            String[] parts = exchange.getRequestURI().getPath().substring(BASE.length()).split("/");
            if (parts.length < 3 || parts.length > 5 || !parts[1].equals("processes") || !parts[2].equals("instances")) {
                reply(exchange, 404, "No such resource");
                return;
            }
            String containerId = parts[0];
            String method = exchange.getRequestMethod();
            if (parts.length == 3 && method.equals("DELETE")) {
                abort(exchange, containerId, queryIds(exchange.getRequestURI().getRawQuery()));
            } else if (parts.length == 4 && method.equals("GET")) {
                Instance instance = find(containerId, Long.parseLong(parts[3]));
                if (instance == null) {
                    reply(exchange, 404, "Could not find process instance with id " + parts[3]);
                } else {
                    replyJson(exchange, toJson(instance));
                }
            } else if (parts.length == 4 && method.equals("DELETE")) {
                abort(exchange, containerId, List.of(Long.parseLong(parts[3])));
            } else if (parts.length == 5 && parts[4].equals("processes") && method.equals("GET")) {
                long parentId = Long.parseLong(parts[3]);
                replyList(exchange, instances.values().stream()
                        .filter(i -> i.containerId().equals(containerId) && Long.valueOf(parentId).equals(i.parentId())));
            } else {
                reply(exchange, 405, "Method not allowed");
            }
        } catch (NumberFormatException e) {
            reply(exchange, 400, "Bad process instance id: " + e.getMessage());
        } finally {
            exchange.close();
        }
    }

    // All or none, as the engine aborts them in one transaction: only active instances can be aborted.
    private void abort(HttpExchange exchange, String containerId, List<Long> ids) throws IOException {
        for (Long id : ids) {
            Instance instance = find(containerId, id);
            if (instance == null || instance.state() != ACTIVE) {
                reply(exchange, 404, "Could not find active process instance with id " + id);
                return;
            }
        }
        for (Long id : ids) {
            Instance instance = instances.get(id);
            instances.put(id, new Instance(id, ABORTED, instance.parentId(), containerId));
            log.info("Aborted process instance {} in container {}", id, containerId);
        }
        reply(exchange, 204, null);
    }

    private Instance find(String containerId, long id) {
        Instance instance = instances.get(id);
        return instance != null && instance.containerId().equals(containerId) ? instance : null;
    }

    private static List<Long> queryIds(String query) {
        List<Long> ids = new ArrayList<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("instanceId=")) {
                    ids.add(Long.parseLong(pair.substring("instanceId=".length())));
                }
            }
        }
        return ids;
    }

    // The KIE keys; a root instance carries parent -1, as the engine reports it.
    private static Map<String, Object> toJson(Instance instance) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("process-instance-id", instance.id());
        json.put("process-instance-state", instance.state());
        json.put("container-id", instance.containerId());
        json.put("parent-instance-id", instance.parentId() == null ? -1L : instance.parentId());
        return json;
    }

    private static void replyList(HttpExchange exchange, Stream<Instance> list) throws IOException {
        replyJson(exchange, Map.of("process-instance", list.map(KieServerStub::toJson).collect(Collectors.toList())));
    }

    /**
     * Always JSON, whatever the Accept header asks for; KIE Server also answers in XML when a
     * client asks for it.
     */
    private static void replyJson(HttpExchange exchange, Object body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        if (text == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "text/plain");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws IOException {
        String user = System.getProperty("kie.user");
        String password = System.getProperty("kie.pwd");
        if (user == null || password == null) {
            System.err.println(USAGE);
            System.exit(2);
        }
        start(Integer.getInteger("port", 8180), user, password, List.of(args));
    }
}
