/*
 * Turns any object into a JSON string with one shared Jackson ObjectMapper.
 */
package com.evvivex.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 工具
 */
public class JsonUtils {
    private static final ObjectMapper mapper = new ObjectMapper();

    // 对象转 JSON 字符串 (null 得到 "null")
    public static String toJson(Object obj) {
        try {
            return mapper.writeValueAsString(obj);
        } catch (JsonProcessingException ex) {
            // Wraps the checked Jackson exception in an unchecked one, so callers need no throws
            // clause.
            throw new IllegalArgumentException(ex);
        }
    }
}
