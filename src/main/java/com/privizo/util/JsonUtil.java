package com.privizo.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

public final class JsonUtil {

    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> type) {
        return gsonFor(type).fromJson(json, type);
    }

    public static String toJson(Object value) {
        return value == null ? GSON.toJson(null) : gsonFor(value.getClass()).toJson(value);
    }

    /**
     * Gson refuses a class whose field hides a superclass field of the same name (UserInfo.code
     * hides LoginModel.code): for such a class the hidden field is left out, as the class sees it.
     */
    private static Gson gsonFor(Class<?> type) {
        final Set<String> hidden = new HashSet<>();
        Set<String> seen = new HashSet<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !seen.add(f.getName())) {
                    hidden.add(c.getName() + "#" + f.getName());
                }
            }
        }
        if (hidden.isEmpty()) {
            return GSON;
        }
        return new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                return hidden.contains(f.getDeclaringClass().getName() + "#" + f.getName());
            }

            @Override
            public boolean shouldSkipClass(Class<?> c) {
                return false;
            }
        }).create();
    }
}
