package com.mivinor.inner_voice.client;

import java.util.List;

/** Structure ids handed to the client, used when no structure registry is available there. */
public final class StructureCatalog {
    private static volatile List<String> ids = List.of();

    private StructureCatalog() {}

    /**
     * Null clears the catalog. The list is copied, so later changes to the caller's list do not
     * show here.
     */
    public static void install(List<String> values) {
        ids = values == null ? List.of() : List.copyOf(values);
    }

    static List<String> snapshot() {
        return ids;
    }
}
