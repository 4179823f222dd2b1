/*
 * Builds one shared Jackson mapper and writer once, when the class loads.
 */
package ext.api.centrallog.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

public class CentralLogObjectMapper {

    // Used for sending messages to central-log
    public static ObjectMapper mapper = new ObjectMapper();
    public static ObjectWriter writer;

    static {
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // Created after the date setting so the writer carries it; dates are written as text, not
        // as epoch numbers.
        writer = mapper.writerFor(Object.class);
    }
}
