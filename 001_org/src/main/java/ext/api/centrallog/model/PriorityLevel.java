package ext.api.centrallog.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Priority of an incident.
 */
public enum PriorityLevel {
        HIGH("HIGH");

    private String value;

    PriorityLevel(String value) {
        this.value = value;
    }

    /**
     * Matches the exact value text; unknown or null input gives null.
     */
    @JsonCreator
    public static PriorityLevel fromValue(String text) {
        for (PriorityLevel b : PriorityLevel.values()) {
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
