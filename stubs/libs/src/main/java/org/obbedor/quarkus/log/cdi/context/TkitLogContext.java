// Stand-in for the maker's CDI logging library (not served): only the members that 001_org calls.
package org.obbedor.quarkus.log.cdi.context;

import org.slf4j.MDC;

/**
 * Log correlation of the current thread, kept in the MDC so that log lines show it.
 */
public final class TkitLogContext {

    static final String MDC_KEY = "correlationId";

    private TkitLogContext() {
    }

    public static void set(CorrelationScope scope) {
        MDC.put(MDC_KEY, scope.getCorrelationId());
    }

    public static void remove() {
        MDC.remove(MDC_KEY);
    }
}
