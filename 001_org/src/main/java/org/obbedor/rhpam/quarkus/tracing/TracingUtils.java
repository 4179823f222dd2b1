package org.obbedor.rhpam.quarkus.tracing;

import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMapAdapter;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

public final class TracingUtils {

    private TracingUtils() {
    }

    /**
     * A started span that continues the trace carried in the message's application properties,
     * or starts a new trace when they carry none.
     */
    public static Span buildChildSpan(String operationName, JsonObject applicationProperties, Tracer tracer) {
        Map<String, String> carrier = new HashMap<>();
        if (applicationProperties != null) {
            applicationProperties.forEach(e -> carrier.put(e.getKey(), String.valueOf(e.getValue())));
        }
        SpanContext parent = tracer.extract(Format.Builtin.TEXT_MAP, new TextMapAdapter(carrier));
        return tracer.buildSpan(operationName).asChildOf(parent).start();
    }
}
