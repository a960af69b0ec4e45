package vc.bjn.catalyst.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The JSON settings shared by everything that reads or writes entities.
 */
public final class ObjectMapperConfigurer {

    private ObjectMapperConfigurer() {
    }

    /**
     * Fields this side does not know are skipped, and null fields are left out of the output.
     */
    public static ObjectMapper configureObjectMapper(ObjectMapper objectMapper) {
        // Fields added by the other side do not break reading.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Null fields are left out rather than written as null.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Returns the same mapper it changed, so the call can be chained.
        return objectMapper;
    }

}
