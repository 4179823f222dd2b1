package org.obbedor.rhpam.quarkus.messaging.model;

/**
 * Node type of an engine event, read by name from the TKIT_NODE_TYPE property.
 */
public enum NodeType {
    TIMER,
    EVENT,
    SUB_PROCESS,
    END,
    WORK_ITEM
}
