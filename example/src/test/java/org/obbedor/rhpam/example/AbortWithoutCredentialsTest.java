/*
 * Runs the application with an empty KIE Server admin password. An abort request must then be
 * answered 400, and both the KIE Server instance and the domain row must keep their running state.
 */
package org.obbedor.rhpam.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.quarkus.test.junit.QuarkusTest;
import io.quarkus.test.junit.QuarkusTestProfile;
import io.quarkus.test.junit.TestProfile;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.obbedor.rhpam.quarkus.domain.models.DomainProcessInfo.ProcessStatus;

/**
 * Without the KIE Server password the abort is refused before anything is touched.
 */
@QuarkusTest
@TestProfile(AbortWithoutCredentialsTest.NoPassword.class)
class AbortWithoutCredentialsTest extends AmqpTestBase {

    public static class NoPassword implements QuarkusTestProfile {
        @Override
        public Map<String, String> getConfigOverrides() {
            // Blanks the password property for this profile only; the other test profiles keep
            // theirs.
            return Map.of("kie.admin.pwd", "");
        }
    }

    @Test
    void anAbortWithoutPasswordIsABadRequest() {
        createInfo("order#10", 10L, Map.of("order", ProcessStatus.RUNNING));

        assertEquals(400, AbortTest.abort(10, AbortTest.KEEP_ROW));

        // Still state 1, active: nothing was sent to the KIE Server.
        assertEquals(1, KieServerResource.state(10));
        assertEquals(ProcessStatus.RUNNING, info("order#10").getCurrentProcessStatus());
    }
}
