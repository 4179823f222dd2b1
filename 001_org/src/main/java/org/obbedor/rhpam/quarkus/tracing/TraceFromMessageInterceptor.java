/*
 * Continues a trace across AMQP for methods bound with @TraceFromMessage. It acts only when the
 * first argument is an AmqpMessage and the return type is exactly CompletionStage. It then builds
 * a child span from the message's application properties, tags it, and may set a correlation scope
 * from the X_CORRELATION_ID property. It also copies trace ids into the MDC and keeps the span
 * active while the method runs. The span is finished when the returned stage completes, or at once
 * if the call throws. Any other method only gets a warning and runs untraced.
 */
package org.obbedor.rhpam.quarkus.tracing;

import io.jaegertracing.internal.JaegerSpanContext;
import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.tag.Tags;
import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.concurrent.CompletionStage;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptor;
import javax.interceptor.InvocationContext;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.jboss.logging.MDC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.obbedor.quarkus.log.cdi.context.CorrelationScope;
import org.obbedor.quarkus.log.cdi.context.TkitLogContext;

/**
 * Interceptor for logging the traceId and spanId from the AmqpMessage.
 * This allows passing of execution via AMQP and retaining the same trace/span ids.
 */
@TraceFromMessage
@Interceptor
@Priority(Interceptor.Priority.LIBRARY_BEFORE + 1)
public class TraceFromMessageInterceptor {

    private static final Logger log = LoggerFactory.getLogger(TraceFromMessageInterceptor.class);

    private static final String TRACE_ID = "traceId";
    private static final String SPAN_ID = "spanId";
    private static final String PARENT_ID = "parentId";
    private static final String SAMPLED = "sampled";

    /**
     * When false, any X_CORRELATION_ID property on the message is ignored.
     */
    @ConfigProperty(name = "tkit.rhpam.propagate.correlationId", defaultValue = "true")
    boolean propagateCorrelationId;

    @Inject
    Tracer tracer;

    @AroundInvoke
    public Object aroundTraceIdFromMessage(InvocationContext ctx) throws Exception {

        Object[] parameters = ctx.getParameters();

        // The equals check matches only a declared return type of CompletionStage itself, so a
        // method declared to return CompletableFuture takes the untraced branch.
        if (parameters.length > 0 && parameters[0] instanceof AmqpMessage && ctx.getMethod().getReturnType().equals(CompletionStage.class)) {
            // The span is named after the intercepted method. Its parent context is read by
            // TracingUtils from the message's application properties.
            Span span = TracingUtils.buildChildSpan(ctx.getMethod().getName(), ((AmqpMessage) parameters[0]).getApplicationProperties(), tracer);
            span.setTag("amqp.address", ((AmqpMessage) parameters[0]).getAddress());
            span.setTag("class", ctx.getMethod().getDeclaringClass().getName());
            span.setTag("component", "tkit-rhpam-client");
            if (propagateCorrelationId) {
                String correlationId = ((AmqpMessage) parameters[0]).getApplicationProperties().getString("X_CORRELATION_ID");
                // A message without the property leaves the current log context as it was.
                if (correlationId != null) {
                    TkitLogContext.set(new CorrelationScope(correlationId));
                }
            }
            // The cast requires the tracer to produce Jaeger span contexts.
            fillMDCWithTraceData((JaegerSpanContext) span.context());
            // Closing the scope does not finish the span, which must outlive this call until the
            // async stage completes.
            try (Scope scope = tracer.scopeManager().activate(span)) {
                Object returnValue = ctx.proceed();
                // The ids are removed here and again in finally. Removing a key that is already
                // gone does nothing.
                clearMDCTraceData();
                // Deactivates the span before the completion callback is registered, so the
                // caller's thread no longer sees it as active.
                scope.close();
                //finish async span after async operation is done:
                ((CompletionStage) returnValue).thenRun(span::finish);
                return returnValue;
            } catch (Exception e) {
                // A synchronous failure marks the span as errored and finishes it before rethrowing.
                Tags.ERROR.set(span, true);
                span.finish();
                throw e;
            } finally {
                // Runs on both the return and the throw path, so trace ids never leak into later
                // log lines written on this thread.
                clearMDCTraceData();
            }
        } else {
            log.warn("### AMQP trace interceptor called on method without amq message param {}", ctx.getParameters());
        }

        // Reached only from the else branch, because the traced branch always returns or rethrows.
        return ctx.proceed();
    }

    /**
     * The span and parent ids are longs written as hex, so 255 becomes "ff". The trace id is
     * already a string.
     */
    protected void fillMDCWithTraceData(JaegerSpanContext spanContext) {
        MDC.put(TRACE_ID, spanContext.getTraceId());
        MDC.put(SPAN_ID, Long.toHexString(spanContext.getSpanId()));
        MDC.put(PARENT_ID, Long.toHexString(spanContext.getParentId()));
        MDC.put(SAMPLED, Boolean.toString(spanContext.isSampled()));
    }

    /**
     * Removes only these four keys, leaving any other MDC entries in place.
     */
    protected void clearMDCTraceData() {
        MDC.remove(TRACE_ID);
        MDC.remove(SPAN_ID);
        MDC.remove(PARENT_ID);
        MDC.remove(SAMPLED);
    }
}
