// Stand-in for the maker's CDI logging library (not served): only the members that 001_org calls.
package org.obbedor.quarkus.log.cdi.context;

/**
 * The correlation id that the log lines of one unit of work carry.
 */
public class CorrelationScope {

    private final String correlationId;

    public CorrelationScope(String correlationId) {
        this.correlationId = correlationId;
    }

    public String getCorrelationId() {
        return correlationId;
    }
}
