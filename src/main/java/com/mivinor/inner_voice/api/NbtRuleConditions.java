/*
 * Reads and writes a list of NBT conditions, joined by ALL or ANY logic, under two keys of a
 * rule's extension map. from is lenient: unknown logic keeps ALL, and each malformed entry becomes
 * a blank-path EXISTS condition instead of being dropped. writeTo returns a new map and never
 * changes the one passed in. NbtRuleMatcher evaluates the result, and InnerVoiceRule checks it to
 * decide whether a blank target is allowed.
 */
package com.mivinor.inner_voice.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Structured NBT predicate stored inside rule extensions. */
public record NbtRuleConditions(Logic logic, List<NbtCondition> conditions) {
    public static final String CONDITIONS_KEY = "inner_voice:nbt_conditions";
    public static final String LOGIC_KEY = "inner_voice:nbt_logic";
    public static final int MAX_CONDITIONS = 32;

    public NbtRuleConditions {
        logic = logic == null ? Logic.ALL : logic;
        // The cap of 32 also applies when the record is built directly, not just when it is read
        // from JSON.
        conditions = conditions == null ? List.of() : List.copyOf(conditions.stream().limit(MAX_CONDITIONS).toList());
    }

    public static NbtRuleConditions from(Map<String, JsonElement> extensions) {
        Logic logic = Logic.ALL;
        JsonElement logicValue = extensions.get(LOGIC_KEY);
        if (logicValue != null && logicValue.isJsonPrimitive()) {
            // Matches ignoring case, so "any" and "ANY" both work; an unknown word such as "some"
            // leaves ALL in place.
            try { logic = Logic.valueOf(logicValue.getAsString().toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ignored) {}
        }
        ArrayList<NbtCondition> conditions = new ArrayList<>();
        JsonElement value = extensions.get(CONDITIONS_KEY);
        if (value == null || !value.isJsonArray()) {
            // A conditions value that is present but not an array becomes one placeholder
            // condition. This keeps the list non-empty, so broken data is not read as having no
            // conditions.
            if (value != null) conditions.add(new NbtCondition("", NbtCondition.Operator.EXISTS, ""));
            return new NbtRuleConditions(logic, conditions);
        }
        for (JsonElement element : value.getAsJsonArray()) {
            // Stops reading at 32 entries; later array elements are ignored.
            if (conditions.size() >= MAX_CONDITIONS) break;
            if (!element.isJsonObject()) {
                conditions.add(new NbtCondition("", NbtCondition.Operator.EXISTS, ""));
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            // Missing or non-primitive fields read as ""; a number reads as its text, so 10
            // becomes "10".
            String path = string(object, "path"), rawOperator = string(object, "operator"), conditionValue = string(object, "value");
            try {
                // A missing operator gives "", and valueOf then throws, so that entry also becomes
                // the placeholder.
                NbtCondition.Operator operator = NbtCondition.Operator.valueOf(rawOperator.toUpperCase(Locale.ROOT));
                conditions.add(new NbtCondition(path, operator, conditionValue));
            } catch (IllegalArgumentException invalidOperator) {
                conditions.add(new NbtCondition("", NbtCondition.Operator.EXISTS, ""));
            }
        }
        return new NbtRuleConditions(logic, conditions);
    }

    /**
     * Works on a copy of source. An empty condition list removes both keys; otherwise the
     * conditions are written as an array of objects and the logic as a lowercase name, which from
     * reads back because it uppercases before valueOf.
     */
    public Map<String, JsonElement> writeTo(Map<String, JsonElement> source) {
        LinkedHashMap<String, JsonElement> result = new LinkedHashMap<>(source);
        if (conditions.isEmpty()) {
            result.remove(CONDITIONS_KEY);
            result.remove(LOGIC_KEY);
            return result;
        }
        JsonArray array = new JsonArray();
        for (NbtCondition condition : conditions) {
            JsonObject object = new JsonObject();
            object.addProperty("path", condition.path());
            object.addProperty("operator", condition.operator().name().toLowerCase(Locale.ROOT));
            // Existence operators are written without a value; reading them back gives "", which
            // is the same as what was stored.
            if (condition.needsValue()) object.addProperty("value", condition.value());
            array.add(object);
        }
        result.put(CONDITIONS_KEY, array);
        result.put(LOGIC_KEY, new JsonPrimitive(logic.name().toLowerCase(Locale.ROOT)));
        return result;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    public enum Logic { ALL, ANY }
}
