/*
 * Stores one raw SNBT string under a single extension key, checks it, parses it and tests a tag
 * against it. A blank string means there is no predicate and everything passes, while a present
 * but invalid one makes every match fail.
 */
package com.mivinor.inner_voice.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.TagParser;

/** Raw SNBT subset predicate stored as one rule extension string. */
public final class RawNbtPredicate {
    public static final String KEY = "inner_voice:nbt";
    public static final int MAX_LENGTH = 4096;

    private RawNbtPredicate() {}

    public static String from(Map<String, JsonElement> extensions) {
        JsonElement value = extensions.get(KEY);
        // Only a JSON string is read; a number, object or array under the key reads as "".
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString().trim() : "";
    }

    public static Map<String, JsonElement> writeTo(Map<String, JsonElement> source, String snbt) {
        LinkedHashMap<String, JsonElement> result = new LinkedHashMap<>(source);
        String normalized = snbt == null ? "" : snbt.trim();
        if (normalized.isBlank()) result.remove(KEY);
        else result.put(KEY, new JsonPrimitive(normalized));
        return result;
    }

    public static boolean isValid(String snbt) {
        // Blank counts as valid because it means no predicate; over 4096 characters is invalid
        // even if it would parse.
        if (snbt == null || snbt.isBlank()) return true;
        if (snbt.length() > MAX_LENGTH) return false;
        try { TagParser.m_129359_(snbt); return true; }
        catch (Exception ignored) { return false; }
    }

    public static CompoundTag parse(String snbt) {
        // Returns null for both blank and invalid input, so callers must check for blank first, as
        // matches does.
        if (!isValid(snbt) || snbt == null || snbt.isBlank()) return null;
        try { return TagParser.m_129359_(snbt); }
        catch (Exception ignored) { return null; }
    }

    public static boolean matches(CompoundTag actual, String snbt) {
        if (snbt == null || snbt.isBlank()) return true;
        CompoundTag expected = parse(snbt);
        // A non-blank string that fails to parse gives null, so the rule never matches.
        return expected != null && NbtUtils.m_129235_(expected, actual, true);
    }
}
