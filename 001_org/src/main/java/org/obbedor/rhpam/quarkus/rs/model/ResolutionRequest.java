/*
 * Request body describing how an incident is to be resolved. Jackson fills it through the plain
 * setters, skipping unknown keys. Reflection registration keeps it readable in a Quarkus native
 * build, and the generated toString lets it be logged whole.
 */
package org.obbedor.rhpam.quarkus.rs.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.quarkus.runtime.annotations.RegisterForReflection;

import lombok.Getter;
import lombok.ToString;

@ToString
@RegisterForReflection
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResolutionRequest {

    @Getter
    private String incidentId;
    @Getter
    private String correlationId;
    @Getter
    private String note;
    @Getter
    private String resolutionAction;
    @Getter
    private String resolutionOption;
    /**
     * Typed as Object, so Jackson binds whatever JSON shape arrives. By default a JSON object
     * becomes a Map, an array a List, and a scalar its matching boxed type or String.
     */
    @Getter
    private Object resolutionPayload;

    public void setIncidentId(String incidentId) {
        this.incidentId = incidentId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setResolutionAction(String resolutionAction) {
        this.resolutionAction = resolutionAction;
    }

    public void setResolutionOption(String resolutionOption) {
        this.resolutionOption = resolutionOption;
    }

    public void setResolutionPayload(Object resolutionPayload) {
        this.resolutionPayload = resolutionPayload;
    }

}
