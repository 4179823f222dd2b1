/*
 * Builds central-log message events from a step execution, copying its process, node, execution
 * and correlation ids, and stamps each event with the current time.
 */
package org.obbedor.rhpam.quarkus.process;

import ext.api.centrallog.model.EventType;
import ext.api.centrallog.model.MessageEvent;
import ext.api.centrallog.model.Severity;

import java.util.Date;

import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecution;

public final class MessageFactory {

    private MessageFactory() {
    }

    /**
     * A message event about the step execution, keyed by the code.
     */
    public static MessageEvent createMessage(ProcessStepExecution execution, String code, Severity severity) {
        MessageEvent event = new MessageEvent();
        event.setProcessEventType(EventType.MESSAGE_EVENT);
        event.setProcessId(execution.getProcessId());
        // String.valueOf turns a null instance id into the text "null" rather than leaving the
        // field null.
        event.setProcessInstanceId(String.valueOf(execution.getProcessInstanceId()));
        event.setNodeId(execution.getNodeId());
        event.setExecutionId(execution.getExecutionId());
        event.setCorrelationId(execution.getCorrelationId());
        // The event time is when the event is built, not the step's executionDate.
        event.setEventTime(new Date());
        event.setSeverity(severity);
        event.setMessageKey(code);
        return event;
    }
}
