package org.obbedor.rhpam.example;

import java.math.BigDecimal;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.messaging.common.Constants;
import org.obbedor.rhpam.quarkus.messaging.model.AdditionalErrorInfo;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecution;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecutionResult;
import org.obbedor.rhpam.quarkus.messaging.model.ResolutionStatus;
import org.obbedor.rhpam.quarkus.process.BusinessProcess;
import org.obbedor.rhpam.quarkus.process.ProcessStepService;

/**
 * The example's business step of the process "order": total = quantity * price. An order of
 * quantity 0 is a business failure; a missing or negative quantity is a bad input and throws.
 */
@ApplicationScoped
@BusinessProcess("order")
public class OrderStepService implements ProcessStepService {

    @Override
    public ProcessStepExecutionResult doExecute(ProcessStepExecution execution) {
        Map<String, Object> inputs = execution.getParameters();
        Object quantity = inputs.get("quantity");
        if (!(quantity instanceof Number) || ((Number) quantity).longValue() < 0) {
            throw new IllegalArgumentException("Bad quantity: " + quantity);
        }
        ProcessStepExecutionResult result = new ProcessStepExecutionResult();
        if (((Number) quantity).longValue() == 0) {
            result.setStatus(ResolutionStatus.FAILED);
            result.getParameters().put(Constants.FAILED_STEP_ERROR_CODE, "EMPTY_ORDER");
            result.getParameters().put(Constants.FAILED_STEP_ERROR_MSG, "The order has no items");
            return result;
        }
        // A price with decimals keeps them: 4 * 2.5 gives 10.0, a whole price a whole total.
        BigDecimal price = new BigDecimal(inputs.getOrDefault("price", 0L).toString());
        result.setStatus(ResolutionStatus.SUCCESSFUL);
        result.getParameters().put("total", price.multiply(BigDecimal.valueOf(((Number) quantity).longValue())));
        return result;
    }

    /**
     * None: the library's default error code and message fit this step.
     */
    @Override
    public AdditionalErrorInfo provideErrorInformation(ProcessStepExecution execution, Throwable throwable) {
        return null;
    }
}
