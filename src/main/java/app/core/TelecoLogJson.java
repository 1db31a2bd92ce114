/*
 * Serializes a server log to a JSON string with Jackson, leaving out null fields; each call builds
 * its own ObjectMapper and may throw JsonProcessingException.
 */
package app.core;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cylavik.app.telecohub.model.sat.TelecoServerLog;

public abstract class TelecoLogJson {
    public static String toJson(TelecoServerLog log) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return mapper.writeValueAsString(log);
    }
}
