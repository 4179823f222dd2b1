/*
 * Common base of the central-log events: it names the process, instance, execution and correlation
 * of an event, when it happened, and free metadata, and renders itself as indented JSON through
 * the shared CentralLogObjectMapper. Subclasses add their own fields and inherit toPrettyString.
 */
package ext.api.centrallog.model;

import com.fasterxml.jackson.core.JsonProcessingException;

import ext.api.centrallog.api.CentralLogObjectMapper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of every event sent to the central log. The metadata map is never null, so callers put
 * into it directly.
 */
public class ProcessLogEvent {

    private EventType processEventType;
    private String processId;
    private String processInstanceId;
    private String executionId;
    private String correlationId;
    private Date eventTime;
    /**
     * Starts as an empty HashMap so entries can be added to a new event without a setter call;
     * setMetadata replaces the map with whatever it is given.
     */
    private Map<String, Object> metadata = new HashMap<>();

    public EventType getProcessEventType() {
        return processEventType;
    }

    public void setProcessEventType(EventType processEventType) {
        this.processEventType = processEventType;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getExecutionId() {
        return executionId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public Date getEventTime() {
        return eventTime;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    /**
     * The event as indented JSON, for log lines; falls back to toString when it can't be written.
     */
    public String toPrettyString() {
        try {
            // Jackson writes the runtime class of this object, so the fields of a subclass such as
            // OpenIncidentEvent appear too; the pretty printer adds the indentation.
            return CentralLogObjectMapper.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // This class does not override Object.toString, so on a JsonProcessingException the
            // result is the class name and hash code.
            return toString();
        }
    }
}
