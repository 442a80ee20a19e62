/*
 * Decides whether a sound id and category satisfy one rule. The compact constructor trims and
 * lowercases the value, and turns a category of "records" into "record". Then matches normalizes
 * the incoming id and category the same way before comparing them by mode. parse reads
 * "type:value" text into a rule, and expression writes it back in that form.
 */
package com.mivinor.inner_voice.api;

import java.util.Locale;

/** A compact pattern for matching sounds by id, namespace, prefix, or category. */
public record SoundMatchRule(MatchType type, String value) {
    public enum MatchType {
        EXACT,
        NAMESPACE,
        PREFIX,
        CATEGORY
    }

    public SoundMatchRule {
        // A null type becomes EXACT, so the switch in matches never sees null.
        type = type == null ? MatchType.EXACT : type;
        value = normalize(value);
        if (type == MatchType.CATEGORY) {
            value = normalizeCategory(value);
        }
    }

    public boolean matches(String soundId, String category) {
        String normalizedId = normalize(soundId);
        String normalizedCategory = normalizeCategory(category);
        return switch (type) {
            case EXACT -> normalizedId.equals(value);
            // An id with no colon counts as namespace "minecraft", so "namespace:minecraft"
            // matches "entity.player.hurt".
            case NAMESPACE -> namespace(normalizedId).equals(value);
            case PREFIX -> normalizedId.startsWith(value);
            case CATEGORY -> normalizedCategory.equals(value);
        };
    }

    public String expression() {
        return type.name().toLowerCase(Locale.ROOT) + ":" + value;
    }

    /** Parses forms such as {@code exact:minecraft:entity.player.hurt_sweet} and {@code namespace:my_mod}. */
    public static SoundMatchRule parse(String expression) {
        if (expression == null) {
            return new SoundMatchRule(MatchType.EXACT, "");
        }
        int separator = expression.indexOf(':');
        // With no colon, or a colon first as in ":foo", the whole string is kept as an exact id.
        if (separator <= 0) {
            return new SoundMatchRule(MatchType.EXACT, expression);
        }
        String typeName = expression.substring(0, separator).trim().toUpperCase(Locale.ROOT);
        String value = expression.substring(separator + 1);
        try {
            return new SoundMatchRule(MatchType.valueOf(typeName), value);
        } catch (IllegalArgumentException ignored) {
            // Bare ids such as "minecraft:block.stone.break" land here because "MINECRAFT" is not
            // a MatchType, so the full text becomes an exact rule.
            return new SoundMatchRule(MatchType.EXACT, expression);
        }
    }

    private static String namespace(String soundId) {
        int separator = soundId.indexOf(':');
        return separator < 0 ? "minecraft" : soundId.substring(0, separator);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static String normalizeCategory(String value) {
        String normalized = normalize(value);
        return "records".equals(normalized) ? "record" : normalized;
    }
}
