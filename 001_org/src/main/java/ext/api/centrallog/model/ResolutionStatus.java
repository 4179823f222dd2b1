package ext.api.centrallog.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Status of a resolved incident.
 */
public enum ResolutionStatus {
        RESOLVED("RESOLVED");

    private String value;

    ResolutionStatus(String value) {
        this.value = value;
    }

    /**
     * Matches the exact value text; unknown or null input gives null.
     */
    @JsonCreator
    public static ResolutionStatus fromValue(String text) {
        for (ResolutionStatus b : ResolutionStatus.values()) {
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
