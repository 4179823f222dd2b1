package org.obbedor.rhpam.quarkus.messaging.common;

import io.smallrye.context.CleanAutoCloseable;
import io.smallrye.context.SmallRyeThreadContext;

import org.eclipse.microprofile.context.ThreadContext;
import org.eclipse.microprofile.reactive.messaging.Emitter;
import org.eclipse.microprofile.reactive.messaging.Message;

public final class EmitterUtil {

    private static final SmallRyeThreadContext WITHOUT_TRANSACTION = (SmallRyeThreadContext) ThreadContext.builder()
            .cleared(ThreadContext.TRANSACTION).propagated(ThreadContext.ALL_REMAINING).unchanged().build();

    private EmitterUtil() {
    }

    /**
     * Sends without the caller's transaction: the callbacks that the emitter's pipeline registers
     * for the message capture this thread's context and run on the broker's I/O thread, and a
     * transaction bound there at the moment of its commit makes the commit fail.
     */
    public static <T> void send(Emitter<T> emitter, Message<T> message) {
        try (CleanAutoCloseable ignored = SmallRyeThreadContext.withThreadContext(WITHOUT_TRANSACTION)) {
            emitter.send(message);
        }
    }
}
