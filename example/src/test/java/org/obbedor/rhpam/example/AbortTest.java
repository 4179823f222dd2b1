/*
 * Posts abort requests to the application's abortRequest endpoint and checks the result on both
 * sides: the instance states read back from the KIE Server, and the DomainProcessInfo row with its
 * stage flags. The static abort helper and the KEEP_ROW body are also used by the other abort
 * tests.
 */
package org.obbedor.rhpam.example;

import static io.restassured.RestAssured.given;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.quarkus.test.junit.QuarkusTest;
import io.restassured.http.ContentType;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.obbedor.rhpam.quarkus.domain.models.DomainProcessInfo;
import org.obbedor.rhpam.quarkus.domain.models.DomainProcessInfo.ProcessStatus;

/**
 * The abort of a process instance through the KIE Server REST API.
 */
@QuarkusTest
class AbortTest extends AmqpTestBase {

    /**
     * Names container c1 and asks to keep the domain row, so its statuses can still be read after
     * the abort.
     */
    static final String KEEP_ROW = "{\"containerId\":\"c1\",\"deleteDomainProcessInfo\":false}";

    /**
     * Returns only the HTTP status. In these tests an accepted abort gives 202.
     */
    static int abort(long pid, String body) {
        return given().contentType(ContentType.JSON).body(body)
                .post("/api/processInstances/{id}/abortRequest", pid).then().extract().statusCode();
    }

    @Test
    void anAbortEndsTheInstanceAndItsActiveChildrenAndTheDomainRow() {
        createInfo("order#10", 10L, Map.of("order", ProcessStatus.RUNNING, "billing", ProcessStatus.COMPLETED));

        assertEquals(202, abort(10, KEEP_ROW));

        assertEquals(3, KieServerResource.state(10));
        assertEquals(3, KieServerResource.state(11));
        assertEquals(3, KieServerResource.state(12));
        // Child 13 was already completed (state 2) and stays so; only the active children end
        // aborted.
        assertEquals(2, KieServerResource.state(13));
        DomainProcessInfo dpi = info("order#10");
        assertEquals(ProcessStatus.ABORTED, dpi.getCurrentProcessStatus());
        assertEquals(ProcessStatus.ABORTED, dpi.getStageFlags().get("order").getStatus());
        // A stage flag that was already COMPLETED keeps its status; only the running one turns
        // ABORTED.
        assertEquals(ProcessStatus.COMPLETED, dpi.getStageFlags().get("billing").getStatus());

        createInfo("order#20", 20L, Map.of("order", ProcessStatus.RUNNING));
        // With deleteDomainProcessInfo true the row itself is removed, so info returns null below.
        assertEquals(202, abort(20, "{\"containerId\":\"c1\",\"deleteDomainProcessInfo\":true}"));
        assertEquals(3, KieServerResource.state(20));
        assertNull(info("order#20"));
    }

    @Test
    void anInstanceThatTheKieServerDoesNotKnowIsNotFound() {
        // 30 is not among the instances the KIE Server was started with, so the abort gets 404.
        assertEquals(404, abort(30, KEEP_ROW));
    }
}
