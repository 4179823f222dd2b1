/*
 * Turns a throwable into the text printStackTrace writes, so the full trace with its causes can be
 * stored or sent as one string.
 */
package org.obbedor.rhpam.quarkus.messaging.common;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * The stack trace as printed, causes included.
     */
    public static String getExceptionStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
