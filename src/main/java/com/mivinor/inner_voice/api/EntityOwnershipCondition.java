/*
 * Reads and writes a rule's ownership requirement as a lowercase string under KEY in the rule's
 * extension map, and tests an ownership flag against it.
 */
package com.mivinor.inner_voice.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Entity-rule ownership condition. Absence means entity rules do not care about ownership. */
public enum EntityOwnershipCondition {
    ANY,
    UNOWNED,
    OWNED;

    public static final String KEY = "inner_voice:ownership";

    /**
     * A null map, missing key, non-primitive value or unknown name all give ANY; " Owned " trims
     * and upper-cases to OWNED.
     */
    public static EntityOwnershipCondition from(Map<String, JsonElement> extensions) {
        JsonElement raw = extensions == null ? null : extensions.get(KEY);
        if (raw == null || !raw.isJsonPrimitive()) return ANY;
        try {
            return valueOf(raw.getAsString().trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException | UnsupportedOperationException ignored) {
            return ANY;
        }
    }

    /**
     * Returns a new map and leaves the input unchanged. ANY removes the key, so absence and ANY
     * stay equivalent when read back.
     */
    public Map<String, JsonElement> writeTo(Map<String, JsonElement> extensions) {
        LinkedHashMap<String, JsonElement> result = new LinkedHashMap<>(extensions == null ? Map.of() : extensions);
        if (this == ANY) result.remove(KEY);
        else result.put(KEY, new JsonPrimitive(name().toLowerCase(Locale.ROOT)));
        return result;
    }

    /**
     * UNOWNED matches false, OWNED matches true, and ANY matches both.
     */
    public boolean matches(boolean owned) {
        return this == ANY || (this == OWNED) == owned;
    }
}
