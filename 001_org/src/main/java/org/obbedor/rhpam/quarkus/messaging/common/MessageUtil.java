/*
 * Static helpers for AMQP work-item messages: they read application properties as raw values,
 * dates or enums, convert map bodies and single values to and from JSON, format dates, and hold
 * the property key names. All JSON goes through one shared Jackson ObjectMapper and its Map-typed
 * reader and writer, and reading turns integers into Long. stringToDate and dateToString use the
 * same pattern, so a string written by one parses with the other.
 */
package org.obbedor.rhpam.quarkus.messaging.common;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import io.smallrye.reactive.messaging.amqp.IncomingAmqpMetadata;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.microprofile.reactive.messaging.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MessageUtil {

    private static final Logger log = LoggerFactory.getLogger(MessageUtil.class);

    private MessageUtil() {
    }

    /**
     * Jackson readers and writers are immutable, so these instances can be shared across threads;
     * with() and forType() return new copies and leave these unchanged.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final ObjectReader READER = MAPPER.readerFor(Map.class);

    private static final ObjectWriter WRITER = MAPPER.writerFor(Map.class);

    /**
     * Process outcome property id.
     */
    public static final String PROP_PROCESS_OUTCOME = "PROP_PROCESS_OUTCOME";

    /**
     * Process error property id.
     */
    public static final String PROP_PROCESS_ERROR = "PROP_PROCESS_ERROR";

    // Technical constants
    /**
     * XCorrelation ID property ID.
     */
    public static final String PROP_X_CORRELATION_ID = "X_CORRELATION_ID";

    /**
     * Duplication detection id.
     */
    public static final String PROP_DUPLICATE_DETECTION_ID = "_AMQ_DUPL_ID";

    public static final String PROP_BEH_REFERENCED_STEP_NAME = "referencedStepId";

    public static final String PROP_BEH_RESOLUTION_SIGNAL_NAME = "resolutionSignalId";

    public static final String PROP_BEH_RESOLUTION_ACTIONS = "resolutionActions";
    /**
     * These have the same field names as in Constants but different string values, so the two sets
     * are not interchangeable.
     */
    public static final String FAILED_STEP_ERROR_CODE = "TKIT_FS_ERROR_CODE";
    public static final String FAILED_STEP_ERROR_MSG = "TKIT_FS_ERROR_MSG";
    public static final String FAILED_STEP_DEEP_LINK = "TKIT_FS_DEEP_LINK";


    public static final String PROP_PARENT_PROCESS_ID = "TKIT_PARENT_PROCESS_ID";

    public static final  String PROP_TKIT_SUB_PROCESS_ID = "TKIT_SUB_PROCESS_ID";

    public static final String PROP_PROCESS_STATE = "PROP_PROCESS_STATE";


    // jbpm commands
    public static final String PROP_CMD = "TKIT_CMD";

    public static final String RESPONSE_QUEUE = "tkitrhpamjbpmcommands";

    public static final String PROP_PROCESS_INSTANCE_ID = "TKIT_PROCESS_INSTANCE_ID";

    public static final String PROP_DEPLOYMENT_ID = "TKIT_DEPLOYMENT_ID";

    public static final String PROP_PROCESS_ID = "TKIT_PROCESS_ID";
    public static final String PROP_PROCESS_NAME = "TKIT_PROCESS_NAME";

    public static final String PROP_WORK_ITEM_ID = "TKIT_WORK_ITEM_ID";

    public static final String PROP_SIGNAL_ID = "TKIT_SIGNAL";

    public static final String PROP_SIGNAL_DATA = "TKIT_SIGNAL_DATA";

    public static final String PROP_TKIT_RESOLUTION_STATUS = "TKIT_RESOLUTION_STATUS";
    public static final String PROP_TKIT_CORRELATION_ID = "TKIT_CORRELATION_ID";

    public static final String PROP_KIE_NODE_ID = "TKIT_NODE_ID";
    public static final String PROP_KIE_LISTENER_TYPE = "TKIT_LISTENER_TYPE";
    public static final String PROP_KIE_NODE_NAME = "TKIT_NODE_NAME";
    public static final String PROP_KIE_NODE_TYPE = "TKIT_NODE_TYPE";
    public static final String PROP_KIE_EXECUTION_DATE = "TKIT_EXECUTION_DATE";

    public static final String PROP_PARENT_PROCESS_INSTANCE_ID = "TKIT_PARENT_PROCESS_INSTANCE_ID";

    public static final String PROP_PROCESS_VERSION = "TKIT_PROCESS_VERSION";

    public static final String PROP_KIE_PROCESS_LOG_EVENT = "TKIT_PROCESS_LOG_EVENT";

    public static final String PROP_PROCESS_LOG_GUID = "TKIT_PROCESS_LOG_GUID";

    public static final String PROP_PROCESS_EXEC_LOG_GUID = "TKIT_PROCESS_EXEC_LOG_GUID";

    public static final String PROP_EXECUTION_ID = "TKIT_EXECUTION_ID";

    public static final String PROP_REFERENCE_BID = "TKIT_REFERENCE_BID";

    public static final String PROP_REFERENCE_KEY = "TKIT_REFERENCE_KEY";

    public static final String PROP_BOUNDARY_EVENT_ID = "TKIT_BOUNDARY_EVENT_ID";

    public static final String PROP_TIMER_ID = "TKIT_TIMER_ID";

    /**
     * Get property defined by the name.
     *
     * @param msg the message.
     * @param name id of the property.
     * @return property value.
     */
    public static <T> T getProperty(Message msg, String name) {
        // Reads from the incoming AMQP properties; Optional.get() throws NoSuchElementException
        // when the message carries no IncomingAmqpMetadata.
        IncomingAmqpMetadata meta = (IncomingAmqpMetadata) msg.getMetadata(IncomingAmqpMetadata.class).get();
        JsonObject msgProps = meta.getProperties();
        // A missing key gives null. The cast to T is unchecked, so a value of another type fails
        // with ClassCastException only where the caller assigns it.
        if (msgProps.containsKey(name)) {
            return ((T) msgProps.getValue(name));
        } else {
            return null;
        }
    }

    /**
     * A missing key returns null, not defaultDate, and an empty value also yields null;
     * defaultDate is used only when a present value fails to parse.
     */
    public static Date getStringDateProperty(Message<String> msg, String name, Date defaultDate) {
        IncomingAmqpMetadata meta = msg.getMetadata(IncomingAmqpMetadata.class).get();
        JsonObject msgProps = meta.getProperties();
        if (msgProps.containsKey(name)) {
            return stringToDate(msgProps.getString(name), defaultDate);
        } else {
            return null;
        }

    }

    /**
     * Null or empty values give null. Otherwise the value must match a constant name exactly: for
     * a constant DONE, "done" fails, is logged, and is rethrown as RuntimeException.
     */
    public static <T extends Enum<T>> T getEnumProperty(Message msg, String name, Class<T> clazz) {
        String value = getProperty(msg, name);
        if (value != null && !value.isEmpty()) {
            try {
                return Enum.valueOf(clazz, value);
            } catch (Exception ex) {
                log.error("Error parsing parameter {} as enumeration {} from the value {}", name, clazz.getName(), value);
                throw new RuntimeException("Not valid string for the enumeration.", ex);
            }
        } else {
            return null;
        }
    }

    /**
     * A null map is written as an empty map, giving {} instead of null.
     */
    public static String serializeBody(Map<String, Object> data) throws IOException {
        if (data == null) {
            data = new HashMap<>();
        }
        return WRITER.writeValueAsString(data);
    }


    public static <T> T deserialize(String data) {
        T result = null;

        if (data != null) {
            try {
                // Wrapping the text as the value of a JSON object lets the Map reader parse any
                // JSON value, not only objects. For example, 42 becomes {"value":42} and yields
                // Long 42, and "abc" in quotes yields the string abc. Bare abc is not valid JSON,
                // so it is logged and the method returns null.
                String wrapped = "{\"value\":" + data + "}";
                @SuppressWarnings("unchecked")
                Map<String, Object> wrapper = READER
                        .with(DeserializationFeature.USE_LONG_FOR_INTS)
                        .readValue(wrapped);
                result = (T) wrapper.get("value");
            } catch (Exception ex) {
                log.error("Error deserialize the value: " + data + ". Switch to the toString fallback!", ex);
            }
        }

        return result;
    }

    public static String serialize(Object data) {
        String result = null;

        if (data != null) {
            try {
                // Writes with the runtime class, so the String abc becomes "abc" in quotes and 42
                // becomes 42, which deserialize reads back with integers as Long. On failure the
                // value's toString() is returned instead; null input returns null.
                result = WRITER.forType(data.getClass())
                        .writeValueAsString(data);
            } catch (Exception ex) {
                log.error("Error serialize the value: " + data + ". Switch to the toString fallback!", ex);
                result = "" + data;
            }
        }

        return result;
    }

    /**
     * A null message or a null or empty payload gives an empty HashMap rather than null. Malformed
     * JSON is not caught here and reaches the caller as an IOException.
     */
    public static Map<String, Object> deserializeBody(final Message<String> message) throws IOException {
        Map<String, Object> result = new HashMap<>();
        if (message != null) {
            String body = message.getPayload();
            if (body != null && !body.isEmpty()) {
                result = READER
                        .with(DeserializationFeature.USE_LONG_FOR_INTS)
                        .readValue(body);
            }
        }
        return result;
    }

    /**
     * SimpleDateFormat is not thread-safe, so a fresh instance per call keeps concurrent callers
     * apart. The pattern is day.month.year, 24-hour time with milliseconds, then a numeric zone
     * offset such as +0100. Null or empty input returns null; only a parse failure returns
     * defaultValue.
     */
    public static Date stringToDate(String value, Date defaultValue) {
        Date result = null;
        try {
            if (value != null && !value.isEmpty()) {
                DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSSZ");
                result = df.parse(value);
            }
        } catch (Exception ex) {
            log.warn("Error parsing the date {}. Switch to default value {}.", value, defaultValue);
            log.error("Error date parsing.", ex);
            result = defaultValue;
        }
        return result;
    }

    public static String dateToString(Date date) {
        if (date != null) {
            // Uses the same pattern as stringToDate, with the JVM default time zone supplying the
            // offset; a null date gives null.
            return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSSZ").format(date);
        } else {
            return null;
        }
    }
}
