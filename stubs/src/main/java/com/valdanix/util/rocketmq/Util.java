package com.valdanix.util.rocketmq;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

/**
 * Stand-in for the maker's ONS helpers, which cannot be had here: objects become JSON through
 * Jackson.
 */
public final class Util {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Util() {
    }

    public static String pojo2String(Object pojo) {
        try {
            return MAPPER.writeValueAsString(pojo);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
