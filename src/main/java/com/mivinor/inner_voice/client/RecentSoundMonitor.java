package com.mivinor.inner_voice.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Small bounded history of recently played sounds. */
public final class RecentSoundMonitor {
    private static final int MAX_ENTRIES = 200;
    /**
     * Map order is observation order, oldest first, because each observation reinserts its key.
     * Over 200 entries, the oldest is evicted.
     */
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    private RecentSoundMonitor() {}

    /** Remembers the most recent time each sound ID and category pair was observed. */
    public static synchronized void observe(String soundId, String category, long observedAtMs) {
        observe(soundId, category, observedAtMs, false, false);
    }

    /** Also records the loop and tickable state used to rank likely music candidates. */
    public static synchronized void observe(String soundId, String category, long observedAtMs,
                                            boolean looping, boolean tickable) {
        // Blank or null ids and categories are ignored.
        if (soundId == null || soundId.isBlank() || category == null || category.isBlank()) return;
        String normalizedId = soundId.trim().toLowerCase(Locale.ROOT);
        String normalizedCategory = category.trim().toLowerCase(Locale.ROOT);
        // Interface sounds are not recorded.
        if (isInterfaceSound(normalizedId)) return;
        // The NUL separator keeps different id/category pairs from joining into the same key.
        String key = normalizedId + '\0' + normalizedCategory;
        // put on an existing key keeps its old position, so removing first moves the pair to the
        // newest end.
        ENTRIES.remove(key);
        ENTRIES.put(key, new Entry(normalizedId, normalizedCategory, observedAtMs, looping, tickable));
        while (ENTRIES.size() > MAX_ENTRIES) {
            ENTRIES.remove(ENTRIES.keySet().iterator().next());
        }
    }

    /** Returns entries from newest to oldest without exposing the mutable backing map. */
    public static synchronized List<Entry> snapshot() {
        List<Entry> result = new ArrayList<>(ENTRIES.values());
        // Reversed to newest first. The returned list is an immutable copy.
        Collections.reverse(result);
        return List.copyOf(result);
    }

    /**
     * Returns entries with probable music first, newest observations breaking ties.
     */
    public static synchronized List<Entry> editorSnapshot() {
        List<Entry> result = new ArrayList<>(ENTRIES.values());
        // Example: a looping sound "x:music.boss" in category "music" scores 8+5+8+5 = 26. Ties go
        // to the larger observedAtMs.
        result.sort(Comparator.comparingInt(RecentSoundMonitor::candidateScore).reversed()
                .thenComparing(Entry::observedAtMs, Comparator.reverseOrder()));
        return List.copyOf(result);
    }

    /** Removes all recorded entries. */
    public static synchronized void clear() {
        ENTRIES.clear();
    }

    private static int candidateScore(Entry entry) {
        int score = 0;
        if (entry.looping()) score += 8;
        if (entry.tickable()) score += 6;
        if ("music".equals(entry.category()) || "record".equals(entry.category())
                || "records".equals(entry.category())) score += 5;
        String soundId = entry.soundId();
        if (soundId.contains("music")) score += 8;
        if (soundId.contains("theme") || soundId.contains("boss")) score += 5;
        return score;
    }

    /**
     * Called with the lowercased id, so these matches ignore case.
     */
    private static boolean isInterfaceSound(String soundId) {
        return soundId.startsWith("minecraft:ui.")
                || soundId.contains(".button.")
                || soundId.endsWith("button.click")
                || soundId.endsWith("ui_click");
    }

    /** Immutable view of a recently played sound. */
    public record Entry(String soundId, String category, long observedAtMs,
                        boolean looping, boolean tickable) {}
}
