package ext.api.centrallog.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Type of a central-log event; sent as the EVENT_TYPE property too.
 */
public enum EventType {
        NODE_START_EVENT("NODE_START_EVENT"),
        NODE_END_EVENT("NODE_END_EVENT"),
        PROCESS_START_EVENT("PROCESS_START_EVENT"),
        PROCESS_END_EVENT("PROCESS_END_EVENT"),
        OPEN_INCIDENT_EVENT("OPEN_INCIDENT_EVENT"),
        RESOLVED_INCIDENT_EVENT("RESOLVED_INCIDENT_EVENT"),
        MESSAGE_EVENT("MESSAGE_EVENT");

    private String value;

    EventType(String value) {
        this.value = value;
    }

    /**
     * Matches the exact value text; unknown or null input gives null.
     */
    @JsonCreator
    public static EventType fromValue(String text) {
        for (EventType b : EventType.values()) {
            if (String.valueOf(b.value).equals(text)) {
                return b;
            }
        }
        return null;
    }

    @Override
    @JsonValue
    public String toString() {
        return String.valueOf(value);
    }
}
