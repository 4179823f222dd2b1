package org.obbedor.rhpam.quarkus.messaging.model;

/**
 * Command sent to the engine in the TKIT_CMD property.
 */
public enum CommandType {
    COMPLETE_WORK_ITEM,
    SIGNAL
}
