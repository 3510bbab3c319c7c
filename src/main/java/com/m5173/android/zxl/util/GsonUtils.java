/*
 * Wraps one shared Gson instance. Both fromJson overloads turn blank input into null before
 * parsing and map any parse exception to null, while toJson passes straight to Gson.
 */
package com.m5173.android.zxl.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Shared Gson instance. Parsing never throws: empty or malformed JSON gives null, and callers
 * null-check the result.
 */
public class GsonUtils {
    private static final Gson GSON = new Gson();

    /**
     * Class overload, for plain target types; a whitespace-only string counts as blank.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Type overload, for generic targets such as a parameterized List type, which a Class object
     * cannot express.
     */
    public static <T> T fromJson(String json, Type type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
