/*
 * Consumes two AMQP channels of work-item messages and runs each one as a process step on a
 * managed executor thread. For each message, ProcessClientServiceV2 turns it into a
 * ProcessStepExecution and writes a start log, a step service runs it, and an end log records the
 * result or the failure before the message is acked. The message is nacked when conversion or the
 * start log fails, when no step service is found, or when the failure end log throws. The general
 * channel picks its step service by the execution's process id, while the business-error channel
 * always uses BusinessErrorHandlerStepService. MDC tracing entries are set per message on the
 * worker thread and removed when the task ends.
 */
package org.obbedor.rhpam.quarkus.messaging;

import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.util.GlobalTracer;
import io.quarkus.arc.Arc;
import io.quarkus.arc.InstanceHandle;
import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.concurrent.CompletionStage;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Any;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.transaction.Transactional;
import javax.transaction.UserTransaction;

import org.eclipse.microprofile.context.ManagedExecutor;
import org.eclipse.microprofile.context.ThreadContext;
import org.eclipse.microprofile.reactive.messaging.Acknowledgment;
import org.eclipse.microprofile.reactive.messaging.Incoming;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.obbedor.quarkus.log.cdi.BusinessLoggingUtil;
import org.obbedor.rhpam.quarkus.messaging.common.RhpamException;
import org.obbedor.rhpam.quarkus.messaging.model.AdditionalErrorInfo;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecution;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecutionResult;
import org.obbedor.rhpam.quarkus.process.BusinessProcess;
import org.obbedor.rhpam.quarkus.process.ProcessStepService;
import org.obbedor.rhpam.quarkus.tracing.TraceFromMessage;

@ApplicationScoped
public class TkitRhpamWIHService {

    private static final Logger log = LoggerFactory.getLogger(TkitRhpamWIHService.class);

    /**
     * Converts messages into executions and writes the start and end logs around each step;
     * whether its endLog throws decides if a failed step is acked or nacked.
     */
    @Inject
    ProcessClientServiceV2 processClientServiceV2;

    @Inject
    ThreadContext threadContext;

    @Inject
    ManagedExecutor managedExecutor;

    /**
     * Supplies the span that is active on the listener thread, which is then re-activated on the
     * executor thread; setTracingMetadata uses GlobalTracer instead of this field.
     */
    @Inject
    Tracer configuredTracer;

    /**
     * Fixed step service for the business-error channel; the general channel resolves its step
     * service per message instead.
     */
    @Inject
    BusinessErrorHandlerStepService businessErrorHandlerStepService;

    /**
     * Nothing injects the application's step services, which are looked up by qualifier below;
     * this injection point keeps Quarkus from removing them as unused beans.
     */
    @Inject
    @Any
    Instance<ProcessStepService> stepServices;
    @Inject
    UserTransaction transaction;

    /**
     * With MANUAL acknowledgment the message is settled only by the explicit ack or nack calls
     * inside the task; the returned stage only signals that the task has finished.
     */
    @Acknowledgment(Acknowledgment.Strategy.MANUAL)
    @Incoming("tkitrhpamwih")
    @TraceFromMessage
    public CompletionStage<Void> onWIHMessage(AmqpMessage<String> message) {
        // The span is read on the calling thread because the step runs on an executor thread. It
        // is re-activated there; closing that scope leaves the span open.
        Span span = configuredTracer.activeSpan().setOperationName("onWIHMessage");

        log.info("WIH attempt: {}, data: {}", message.getDeliveryCount(), message.getApplicationProperties());
        if (log.isDebugEnabled()) {
            log.debug("Message properties: {}", message.getApplicationProperties());
        }
        // runAsync moves the work off the messaging thread, and withContextCapture lets stages
        // chained on the result see the captured context.
        return threadContext.withContextCapture(managedExecutor.runAsync(() -> {
            try (Scope scope = configuredTracer.scopeManager().activate(span)) {
                final ProcessStepExecution execution;
                try {
                    execution = processClientServiceV2.msgToStepExecution(message);
                    // If startLog fails after the MDC has been set, the finally block below still
                    // clears it before the thread is reused.
                    setTracingMetadata(execution);
                    processClientServiceV2.startLog(execution);
                } catch (Exception e) {
                    // error getting the data for logging
                    message.nack(e);
                    return;
                }
                // get the ProcessStepService qualified with the process id
                Arc.container().requestContext().activate();
                // Selects the ProcessStepService bean whose BusinessProcess qualifier is built
                // from the execution's process id; when no bean matches, the handle yields null,
                // which is handled below.
                InstanceHandle<ProcessStepService> stepServiceHandle = Arc.container().instance(
                        ProcessStepService.class,
                        new BusinessProcess.Literal(execution.getProcessId()));
                //process step service
                ProcessStepService processStepService = stepServiceHandle.get();
                Arc.container().requestContext().deactivate();
                // A message for an unknown process id is nacked without any end log, unlike a step
                // failure, which is end-logged and then acked.
                if (processStepService == null) {
                    // Could not find the step service for the process
                    log.error("No ProcessStepService for {}", execution.getProcessId());
                    message.nack(new IllegalArgumentException("No ProcessStepService for " + execution.getProcessId()));
                    return;
                }
                try {
                    // handleStepSuccess logs and swallows its own errors, so a step that returns
                    // normally is acked even when its end log cannot be written.
                    ProcessStepExecutionResult res = processStepService.doExecute(execution);
                    handleStepSuccess(execution, res, message);
                    message.ack();
                } catch (Exception e) {
                    // The step service supplies extra details for this exception, and they go into
                    // the end log together with the exception itself.
                    AdditionalErrorInfo additionalErrorInfo = processStepService.provideErrorInformation(execution, e);
                    log.error("Business execution failed for step: {} with error: {}", execution.getName(),
                            e.getMessage());
                    handleStepFailed(execution, e, message, additionalErrorInfo);
                }
            } finally {
                // Runs on every exit, including the early returns after a nack; MDC values are
                // thread-local and the executor thread is reused, so without this the next message
                // on that thread would log with these process fields.
                clearTracingMeta();
                BusinessLoggingUtil.removeAll();
            }
        }));
    }

    /**
     * Removes exactly the five keys that setTracingMetadata puts, so a key added there must also
     * be removed here.
     */
    private void clearTracingMeta() {
        MDC.remove("TKIT_PROCESS_ID");
        MDC.remove("TKIT_PROCESS_INSTANCE_ID");
        MDC.remove("TKIT_PROCESS_STEP");
        MDC.remove("TKIT_PROCESS_REF");
        MDC.remove("TKIT_PROCESS_REF_TYPE");

    }

    /**
     * Puts the execution's process id, instance id, step name and reference fields into the MDC so
     * that later log lines on this thread carry them; a null step name is stored as the text null.
     */
    private void setTracingMetadata(ProcessStepExecution execution) {
        MDC.put("TKIT_PROCESS_ID", execution.getProcessId());
        MDC.put("TKIT_PROCESS_INSTANCE_ID", String.valueOf(execution.getProcessInstanceId()));
        MDC.put("TKIT_PROCESS_STEP", String.valueOf(execution.getName()));
        MDC.put("TKIT_PROCESS_REF", execution.getReferenceId());
        MDC.put("TKIT_PROCESS_REF_TYPE", execution.getReferenceKey());
        // The span is renamed from the listener name to the step name and tagged only when a
        // GlobalTracer is registered and has an active span.
        if (GlobalTracer.isRegistered()) {
            Tracer tracer = GlobalTracer.get();
            if (tracer != null && tracer.activeSpan() != null) {
                tracer.activeSpan().setOperationName(execution.getName());
                tracer.activeSpan().setTag("process", execution.getProcessName());
                tracer.activeSpan().setTag("processInstance", execution.getProcessInstanceId());
                tracer.activeSpan().setTag("processRef", execution.getReferenceId());
                tracer.activeSpan().setTag("processRefType", execution.getReferenceKey());
            }
        }
    }

    /**
     * Method to receive work items for the business error handling.
     *
     * @param message message to process
     * @return completion stage of the processing
     */
    @Transactional(Transactional.TxType.REQUIRES_NEW)
    @Acknowledgment(Acknowledgment.Strategy.MANUAL)
    @Incoming("businesserrorwih")
    @TraceFromMessage
    public CompletionStage<Void> onBusinessErrorWIHMessage(AmqpMessage<String> message) {
        // Same span handling as onWIHMessage: the span is read here and re-activated on the
        // executor thread.
        Span span = configuredTracer.activeSpan().setOperationName("onBusinessErrorWIHMessage");
        log.info("BusinessErrorWIH data: {}", message.getApplicationProperties());
        return threadContext.withContextCapture(managedExecutor.runAsync(() -> {
            try (Scope scope = configuredTracer.scopeManager().activate(span)) {
                final ProcessStepExecution execution;
                try {
                    execution = processClientServiceV2.msgToStepExecution(message);
                    setTracingMetadata(execution);
                    processClientServiceV2.startLog(execution);
                } catch (Exception e) {
                    //error getting the data for logging
                    message.nack(e);
                    return;
                }
                // The count is logged plus one as the attempt number, so a first delivery with
                // count 0 shows as attempt 1.
                long deliveryCount = message.getDeliveryCount();
                log.info("Process work item {} started. Attempt: {}", execution, deliveryCount + 1);
                // No lookup happens on this channel, so unlike onWIHMessage there is no nack for a
                // missing step service.
                final ProcessStepService stepService = businessErrorHandlerStepService;
                try {
                    ProcessStepExecutionResult res = stepService.doExecute(execution);
                    handleStepSuccess(execution, res, message);
                    message.ack();
                } catch (Exception e) {
                    AdditionalErrorInfo additionalErrorInfo = stepService.provideErrorInformation(execution, e);
                    log.error("Business execution failed for step: {}", execution.getName(), e);
                    handleStepFailed(execution, e, message, additionalErrorInfo);
                }
            } finally {
                clearTracingMeta();
                BusinessLoggingUtil.removeAll();
            }
        }));
    }

    /**
     * A failed step is still acked once endLog has recorded the failure, which settles the message
     * as processed. The message is nacked only when endLog throws: a RhpamException is passed on
     * without logging, and other exceptions are logged first.
     */
    private void handleStepFailed(ProcessStepExecution execution, Throwable t,
                                  final AmqpMessage<String> message, AdditionalErrorInfo additionalErrorInfo) {
        try {
            processClientServiceV2.endLog(execution, null, message, t, additionalErrorInfo);
            message.ack();
        } catch (RhpamException rhe) {
            message.nack(rhe);
        } catch (Exception e) {
            log.error("Unexpected Error in endlog", e);
            message.nack(e);
        }
    }

    /**
     * An exception from endLog is only logged and not rethrown, so it does not stop the caller
     * from acking.
     */
    private void handleStepSuccess(ProcessStepExecution execution,
                                   ProcessStepExecutionResult processStepExecutionResult,
                                   final AmqpMessage<String> message) {
        try {
            processClientServiceV2.endLog(execution, processStepExecutionResult, message, null, null);
        } catch (Exception e) {
            log.error("Error in endlog", e);
        }
    }
}
