package org.obbedor.rhpam.quarkus.process;

import org.obbedor.rhpam.quarkus.messaging.model.AdditionalErrorInfo;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecution;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecutionResult;

/**
 * The application's business steps of one process, qualified with @BusinessProcess(processId).
 */
public interface ProcessStepService {

    ProcessStepExecutionResult doExecute(ProcessStepExecution execution) throws Exception;

    /**
     * Error details for a failed execution; null lets the library use its default.
     */
    AdditionalErrorInfo provideErrorInformation(ProcessStepExecution execution, Throwable throwable);
}
