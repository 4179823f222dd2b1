package org.obbedor.rhpam.quarkus.messaging.duplicate;

import lombok.Builder;
import lombok.Data;

/**
 * Contains the values that are used to build the duplication detection id
 */
@Data
@Builder
public class DuplicateDetectionIdConfig {

    /**
     * Contains the work ID key that can be used to provide a work item ID "manually" outside the message.
     */
    String explicitKey;

    /**
     * When true, the default algorithm is used to build the duplication id
     */
    boolean useDefaultAlgorithm;
}
