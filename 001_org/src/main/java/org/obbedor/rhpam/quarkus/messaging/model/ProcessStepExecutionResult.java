package org.obbedor.rhpam.quarkus.messaging.model;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * What a step service answers. The parameters go back to the engine, so the map is never null.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ProcessStepExecutionResult {

    private ResolutionStatus status;

    @Builder.Default
    private Map<String, Object> parameters = new HashMap<>();
}
