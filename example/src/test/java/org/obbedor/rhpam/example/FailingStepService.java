package org.obbedor.rhpam.example;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.messaging.model.AdditionalErrorInfo;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecution;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecutionResult;
import org.obbedor.rhpam.quarkus.process.BusinessProcess;
import org.obbedor.rhpam.quarkus.process.ProcessStepService;

/**
 * A step of the test process "failing" that always throws and gives its own error information, with the
 * suppression policy named by its input "policy".
 */
@ApplicationScoped
@BusinessProcess("failing")
public class FailingStepService implements ProcessStepService {

    @Override
    public ProcessStepExecutionResult doExecute(ProcessStepExecution execution) {
        throw new IllegalStateException("Step failed");
    }

    @Override
    public AdditionalErrorInfo provideErrorInformation(ProcessStepExecution execution, Throwable throwable) {
        String policy = (String) execution.getParameters().get("policy");
        return AdditionalErrorInfo.builder().errorCode("FAIL_" + policy).errorMessage("Failed with " + policy)
                .suppressErrorMessage(AdditionalErrorInfo.ErrorSuppressionPolicy.valueOf(policy)).build();
    }
}
