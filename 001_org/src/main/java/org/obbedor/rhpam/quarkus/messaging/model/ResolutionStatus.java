package org.obbedor.rhpam.quarkus.messaging.model;

/**
 * Result of a step. The names must stay values of the central-log Resolution.
 */
public enum ResolutionStatus {
    SUCCESSFUL,
    FAILED
}
