package ext.api.centrallog.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * How a node or process ended. The values are the names of the messaging ResolutionStatus,
 * which is how the node end header TKIT_RESOLUTION_STATUS reads.
 */
public enum Resolution {
        SUCCESSFUL("SUCCESSFUL"),
        FAILED("FAILED"),
        ABORTED("ABORTED");

    private String value;

    Resolution(String value) {
        this.value = value;
    }

    /**
     * Matches the exact value text; unknown or null input gives null.
     */
    @JsonCreator
    public static Resolution fromValue(String text) {
        for (Resolution b : Resolution.values()) {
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
