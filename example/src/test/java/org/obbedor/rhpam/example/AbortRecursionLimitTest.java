/*
 * Runs the application under a test profile that caps the subprocess abort depth at one level. It
 * then aborts instance 10 through the REST endpoint and checks how far down the instance tree the
 * abort went.
 */
package org.obbedor.rhpam.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.quarkus.test.junit.QuarkusTest;
import io.quarkus.test.junit.QuarkusTestProfile;
import io.quarkus.test.junit.TestProfile;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The abort goes down no more child levels than org.obbedor.rhpam.abortSubprocessRecursionLevel.
 */
@QuarkusTest
@TestProfile(AbortRecursionLimitTest.OneLevel.class)
class AbortRecursionLimitTest extends AmqpTestBase {

    public static class OneLevel implements QuarkusTestProfile {
        @Override
        public Map<String, String> getConfigOverrides() {
            // With a limit of 1 the abort reaches 10's direct children only, while 12, a
            // grandchild through 11, lies beyond it.
            return Map.of("org.obbedor.rhpam.abortSubprocessRecursionLevel", "1");
        }
    }

    @Test
    void withLimitOneOnlyTheChildrenAreAborted() {
        assertEquals(202, AbortTest.abort(10, AbortTest.KEEP_ROW));

        assertEquals(3, KieServerResource.state(10));
        assertEquals(3, KieServerResource.state(11));
        // 10 and 11 reached state 3, the jBPM aborted state. The grandchild 12 is still at state
        // 1, active.
        assertEquals(1, KieServerResource.state(12));
    }
}
