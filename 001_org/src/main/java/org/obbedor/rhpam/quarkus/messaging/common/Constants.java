/*
 * String keys for failed-step error details, process-log tenant fields and abort-process settings.
 * MessageUtil declares FAILED_STEP_* fields with the same names but different values.
 */
package org.obbedor.rhpam.quarkus.messaging.common;

/**
 * Constants for messaging.
 */
public interface Constants {

    String FAILED_STEP_ERROR_CODE = "FAILED_STEP_ERROR_CODE";

    String FAILED_STEP_ERROR_MSG = "FAILED_STEP_ERROR_MSG";

    String FAILED_STEP_DEEP_LINK = "FAILED_STEP_DEEP_LINK";

    String PROCESS_LOG_TENANT_ID = "TENANT_ID";

    String PROCESS_LOG_TENANT_LOCATION_ID = "TENANT_LOCATION_ID";

    String ABORT_PROCESS_URL = "ABORT_PROCESS_URL";

    String ABORT_PROCESS_ENABLED = "ABORT_PROCESS_ENABLED";

}
