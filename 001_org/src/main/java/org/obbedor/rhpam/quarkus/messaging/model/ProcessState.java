package org.obbedor.rhpam.quarkus.messaging.model;

/**
 * Process instance state sent with an engine event in PROP_PROCESS_STATE.
 */
public enum ProcessState {
    ABORTED;

    /**
     * By name; null or an unknown text gives null.
     */
    public static ProcessState parse(String text) {
        for (ProcessState state : values()) {
            if (state.name().equals(text)) {
                return state;
            }
        }
        return null;
    }
}
