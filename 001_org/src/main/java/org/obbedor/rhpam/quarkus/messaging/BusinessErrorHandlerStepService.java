package org.obbedor.rhpam.quarkus.messaging;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.obbedor.rhpam.quarkus.domain.models.FailedStep;
import org.obbedor.rhpam.quarkus.messaging.common.MessageUtil;
import org.obbedor.rhpam.quarkus.messaging.model.AdditionalErrorInfo;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecution;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecutionResult;
import org.obbedor.rhpam.quarkus.messaging.model.ResolutionStatus;
import org.obbedor.rhpam.quarkus.process.ProcessStepService;

/**
 * Runs the business error handler work item: the open business failed step of the referenced
 * step gets the resolution actions and signal of the handler, and its incident is opened in the
 * central log with one option per action.
 */
@ApplicationScoped
public class BusinessErrorHandlerStepService implements ProcessStepService {

    @Inject
    FailedStepService failedStepService;

    @Override
    public ProcessStepExecutionResult doExecute(ProcessStepExecution execution) throws Exception {
        FailedStep failedStep = failedStepService.updateFailedStep(execution,
                (String) execution.getParameters().get(MessageUtil.PROP_BEH_REFERENCED_STEP_NAME),
                (String) execution.getParameters().get(MessageUtil.PROP_BEH_RESOLUTION_ACTIONS),
                (String) execution.getParameters().get(MessageUtil.PROP_BEH_RESOLUTION_SIGNAL_NAME));
        failedStepService.emitFailedStepEvent(failedStep);
        return ProcessStepExecutionResult.builder().status(ResolutionStatus.SUCCESSFUL).build();
    }

    /**
     * None: the library's default takes the code of the RhpamException that updateFailedStep
     * throws.
     */
    @Override
    public AdditionalErrorInfo provideErrorInformation(ProcessStepExecution execution, Throwable throwable) {
        return null;
    }
}
