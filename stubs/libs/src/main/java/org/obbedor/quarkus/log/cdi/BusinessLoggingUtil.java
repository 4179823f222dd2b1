// Stand-in for the maker's CDI logging library (not served): only the members that 001_org calls.
package org.obbedor.quarkus.log.cdi;

import org.obbedor.quarkus.log.cdi.context.TkitLogContext;

/**
 * Business log context of the current thread.
 */
public final class BusinessLoggingUtil {

    private BusinessLoggingUtil() {
    }

    /**
     * Clears the thread's business log context, so a pooled thread does not carry it into its
     * next task.
     */
    public static void removeAll() {
        TkitLogContext.remove();
    }
}
