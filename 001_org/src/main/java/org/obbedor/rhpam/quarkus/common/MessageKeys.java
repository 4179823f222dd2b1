/*
 * Pairs each error code with a MessageFormat pattern; formatMessage fills the pattern, while
 * toString gives the code and the raw, unfilled pattern.
 */
package org.obbedor.rhpam.quarkus.common;

import java.text.MessageFormat;

/**
 * Error codes of this library, each with its message text. Arguments fill the {n} places.
 */
public enum MessageKeys {

    TECHNICAL_ERROR_IN_STEP_EXEC("TKIT_RHPAM_1000", "Technical error in the execution of the step {0}"),
    BUSINESS_ERR_HANDLER_MISSING_FAILED_STEP("TKIT_RHPAM_1001", "No open business failed step found for the referenced step {0}"),
    FAILED_STEP_WITHOUT_ERROR_CODE("TKIT_RHPAM_1002", "Failed step result without error code"),
    EXCEPTION_IN_STEP_WITHOUT_ERROR_CODE("TKIT_RHPAM_1003", "Exception in step execution without error code");

    private final String errorCode;

    private final String message;

    MessageKeys(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * MessageFormat rules apply: a missing argument leaves its {0} as written and extra arguments
     * are ignored. For example, TECHNICAL_ERROR_IN_STEP_EXEC.formatMessage("send") gives
     * "Technical error in the execution of the step send".
     */
    public String formatMessage(Object... args) {
        return MessageFormat.format(message, args);
    }

    @Override
    public String toString() {
        return errorCode + ": " + message;
    }
}
