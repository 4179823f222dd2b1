package org.obbedor.rhpam.quarkus.messaging.model;

import ext.api.centrallog.model.Severity;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.obbedor.rhpam.quarkus.common.MessageKeys;
import org.obbedor.rhpam.quarkus.messaging.common.RhpamException;

@Getter
@Setter
@Builder
public class AdditionalErrorInfo {

    public enum ErrorSuppressionPolicy {
        /**
         * Always suppress the creation of a detailed error message to the central log.
         */
        ALWAYS,

        /**
         * Never suppress the creation of a detailed error message to the central log.
         */
        NEVER,

        /**
         * Suppress the creation of a detailed error message to the central log only if retry is enabled.
         */
        IF_RETRY_ALLOWED
    }

    private String errorCode;

    private String errorMessage;

    private String deepLink;

    /**
     * Used when the builder does not set a severity. The same applies to the suppression policy
     * below, which defaults to NEVER.
     */
    @Builder.Default
    private Severity messageSeverity = Severity.ERROR;

    @Builder.Default
    private ErrorSuppressionPolicy suppressErrorMessage = ErrorSuppressionPolicy.NEVER;

    private Map<String, String> attributes;

    /**
     * Only a RhpamException with a non-null error code keeps its own code and message. Any other
     * throwable, including null, falls back to the technical-error key formatted with the work
     * item's name. On that path, workItem must not be null.
     */
    public static AdditionalErrorInfo createDefault(ProcessStepExecution workItem, Throwable exc) {
        AdditionalErrorInfoBuilder additionalErrorInfoBuilder = AdditionalErrorInfo.builder();
        if (exc instanceof RhpamException) {
            RhpamException rhpamException = (RhpamException) exc;
            if (rhpamException.getErrorCode() != null) {
                return additionalErrorInfoBuilder.errorCode(rhpamException.getErrorCode()).errorMessage(rhpamException.getErrorMessage()).build();
            }
        }
        return additionalErrorInfoBuilder
                .errorCode(MessageKeys.TECHNICAL_ERROR_IN_STEP_EXEC.getErrorCode())
                .errorMessage(MessageKeys.TECHNICAL_ERROR_IN_STEP_EXEC.formatMessage(workItem.getName())).build();
    }
}
