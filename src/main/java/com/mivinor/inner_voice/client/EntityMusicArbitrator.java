/*
 * Picks which entity music key should play from a list of candidates. The best candidate wins only
 * if its priority is strictly higher than that of the key already playing, which keeps the current
 * track from switching on score alone.
 */
package com.mivinor.inner_voice.client;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

final class EntityMusicArbitrator {
    /**
     * Under min, this order puts the highest priority first, then the highest score, then the
     * alphabetically first key, so ties always give the same answer.
     */
    private static final Comparator<Candidate> ORDER = Comparator.comparingInt(Candidate::priority).reversed()
            .thenComparing(Comparator.comparingDouble(Candidate::score).reversed())
            .thenComparing(Candidate::key);

    private EntityMusicArbitrator() {
    }

    static Optional<String> choose(String currentKey, List<Candidate> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return Optional.empty();
        }

        Candidate best = candidates.stream().min(ORDER).orElseThrow();
        Candidate current = candidates.stream().filter(candidate -> candidate.key().equals(currentKey)).findFirst().orElse(null);
        // Keep the current track unless a strictly higher priority candidate appears.
        if (current != null && best.priority() <= current.priority()) {
            return Optional.of(current.key());
        }
        return Optional.of(best.key());
    }

    record Candidate(String key, int priority, double score) {
        Candidate {
            // A null key becomes "", so the comparator and the equals check never meet a null key.
            key = key == null ? "" : key;
        }
    }
}
