/*
 * Holds one shared list of advancement ids and titles; set replaces it with an immutable copy, or
 * an empty list for null, so readers never get null.
 */
package com.mivinor.inner_voice.client;

import java.util.List;

import net.minecraft.network.chat.Component;

public final class AdvancementCatalog {
    private static volatile List<Entry> entries = List.of();

    private AdvancementCatalog() {}

    public static List<Entry> entries() {
        return entries;
    }

    public static void set(List<Entry> value) {
        entries = value == null ? List.of() : List.copyOf(value);
    }

    public record Entry(String id, Component title) {
    }
}
