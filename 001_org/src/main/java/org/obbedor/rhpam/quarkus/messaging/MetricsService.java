package org.obbedor.rhpam.quarkus.messaging;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.eclipse.microprofile.metrics.MetricRegistry;
import org.eclipse.microprofile.metrics.Tag;

/**
 * Counters of this library, shown on the application's metrics endpoint.
 */
@ApplicationScoped
public class MetricsService {

    static final String RETRIED_STEP_COUNT = "retriedStepCount";

    @Inject
    MetricRegistry registry;

    /**
     * One more failed step of this process and step resolved (retried).
     */
    public void incrementRetriedStepCount(String processName, String stepName) {
        registry.counter(RETRIED_STEP_COUNT, new Tag("process", String.valueOf(processName)),
                new Tag("step", String.valueOf(stepName))).inc();
    }
}
