package org.obbedor.rhpam.quarkus.messaging.common;

import javax.ws.rs.core.Response;

import lombok.Getter;

/**
 * Checked error of this library. The status, where one is given, is the HTTP answer of a REST
 * call that fails with it.
 */
@Getter
public class RhpamException extends Exception {

    private final String errorCode;

    private final String errorMessage;

    private final Response.Status status;

    public RhpamException(String message) {
        this(null, message, null, null);
    }

    /**
     * The code is the message; the cause tells what went wrong.
     */
    public RhpamException(String errorCode, Throwable cause) {
        this(errorCode, cause != null ? cause.getMessage() : null, cause, null);
    }

    public RhpamException(String errorCode, String errorMessage, Throwable cause) {
        this(errorCode, errorMessage, cause, null);
    }

    public RhpamException(String message, Response.Status status) {
        this(null, message, null, status);
    }

    private RhpamException(String errorCode, String errorMessage, Throwable cause, Response.Status status) {
        super(errorCode != null ? errorCode + ": " + errorMessage : errorMessage, cause);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.status = status;
    }
}
