package org.obbedor.rhpam.quarkus.domain.models.enums;

/**
 * Status of the current step of a domain process, stored by name.
 */
public enum ProcessStepStatus {
    IN_EXECUTION,
    COMPLETED
}
