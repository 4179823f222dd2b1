package org.obbedor.rhpam.example;

import static io.restassured.RestAssured.given;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.quarkus.test.junit.QuarkusTest;
import io.restassured.http.ContentType;

import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.obbedor.rhpam.quarkus.domain.models.DomainProcessInfo;
import org.obbedor.rhpam.quarkus.domain.models.DomainProcessInfo.ProcessStatus;

/**
 * The abort of a process instance through the KIE Server REST API (issue 6).
 */
@QuarkusTest
class AbortTest extends AmqpTestBase {

    static final String KEEP_ROW = "{\"containerId\":\"c1\",\"deleteDomainProcessInfo\":false}";

    static int abort(long pid, String body) {
        return given().contentType(ContentType.JSON).body(body)
                .post("/api/processInstances/{id}/abortRequest", pid).then().extract().statusCode();
    }

    /** Instance pid (active) with child +1 (active, and its child +2 active) and child +3 (completed). */
    static void instanceTree(long pid) {
        KieServerMock.put(pid, null, 1);
        KieServerMock.put(pid + 1, pid, 1);
        KieServerMock.put(pid + 2, pid + 1, 1);
        KieServerMock.put(pid + 3, pid, 2);
    }

    @BeforeEach
    void clearKieServer() {
        KieServerMock.INSTANCES.clear();
        KieServerMock.AUTHORIZATIONS.clear();
    }

    @Test
    void anAbortEndsTheInstanceAndItsActiveChildrenAndTheDomainRow() {
        long pid = newId() * 10;
        instanceTree(pid);
        createInfo("order#" + pid, pid, Map.of("order", ProcessStatus.RUNNING, "billing", ProcessStatus.COMPLETED));

        assertEquals(202, abort(pid, KEEP_ROW));

        assertEquals(3, KieServerMock.state(pid));
        assertEquals(3, KieServerMock.state(pid + 1));
        assertEquals(3, KieServerMock.state(pid + 2));
        assertEquals(2, KieServerMock.state(pid + 3));
        String basic = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes());
        assertTrue(KieServerMock.AUTHORIZATIONS.stream().allMatch(basic::equals));
        DomainProcessInfo dpi = info("order#" + pid);
        assertEquals(ProcessStatus.ABORTED, dpi.getCurrentProcessStatus());
        assertEquals(ProcessStatus.ABORTED, dpi.getStageFlags().get("order").getStatus());
        assertEquals(ProcessStatus.COMPLETED, dpi.getStageFlags().get("billing").getStatus());

        long deleted = newId() * 10;
        KieServerMock.put(deleted, null, 1);
        createInfo("order#" + deleted, deleted, Map.of("order", ProcessStatus.RUNNING));
        assertEquals(202, abort(deleted, "{\"containerId\":\"c1\",\"deleteDomainProcessInfo\":true}"));
        assertEquals(3, KieServerMock.state(deleted));
        assertNull(info("order#" + deleted));
    }

    @Test
    void anInstanceThatTheKieServerDoesNotKnowIsNotFound() {
        assertEquals(404, abort(newId() * 10, KEEP_ROW));
    }
}
