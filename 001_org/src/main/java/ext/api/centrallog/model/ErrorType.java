package ext.api.centrallog.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Kind of error of an incident; the values are the names of FailedStep.FailureType.
 */
public enum ErrorType {
        BUSINESS_ERROR("BUSINESS_ERROR"),
        TECHNICAL_ERROR("TECHNICAL_ERROR");

    private String value;

    ErrorType(String value) {
        this.value = value;
    }

    /**
     * Matches the exact value text; unknown or null input gives null.
     */
    @JsonCreator
    public static ErrorType fromValue(String text) {
        for (ErrorType b : ErrorType.values()) {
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
