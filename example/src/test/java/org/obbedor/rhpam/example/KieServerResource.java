package org.obbedor.rhpam.example;

import static io.restassured.RestAssured.given;

import com.sun.net.httpserver.HttpServer;

import io.quarkus.test.common.QuarkusTestResourceLifecycleManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import org.obbedor.rhpam.stubs.KieServerStub;

/**
 * The KIE Server stand-in of stubs/ on a free port, with the example's credentials and the instances of the abort
 * tests: 10 active, with child 11 (active, and its child 12 active) and child 13 (completed); 20 active alone.
 * It starts anew with the application, so each test profile finds them as listed here.
 */
public class KieServerResource implements QuarkusTestResourceLifecycleManager {

    private static int port;

    private HttpServer server;

    @Override
    public Map<String, String> start() {
        try {
            server = KieServerStub.start(0, "admin", "admin",
                    List.of("10:1:-:c1", "11:1:10:c1", "12:1:11:c1", "13:2:10:c1", "20:1:-:c1"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        port = server.getAddress().getPort();
        return Map.of("quarkus.rest-client.kie-server.url", "http://127.0.0.1:" + port + "/services/rest/server");
    }

    @Override
    public void stop() {
        server.stop(0);
    }

    /** An instance's state, as the stand-in reports it. */
    static int state(long id) {
        return given().auth().preemptive().basic("admin", "admin")
                .get("http://127.0.0.1:" + port + "/services/rest/server/containers/c1/processes/instances/" + id)
                .then().statusCode(200).extract().path("process-instance-state");
    }
}
