package org.obbedor.rhpam.quarkus.messaging.model;

/**
 * Kind of an engine event, read by name from the TKIT_PROCESS_LOG_EVENT property.
 */
public enum ProcessEventType {
    PROCESS_START,
    PROCESS_END,
    NODE_START,
    NODE_END
}
