/*
 * Tracks which encounter is active from a stream of resolved candidates and timestamps. A new key
 * must stay resolved for its acquire time before it becomes active. An active key survives missing
 * or competing candidates for the loss grace of its timing. The state is mutable, so callers keep
 * one instance per tracked context and feed it increasing times.
 */
package com.mivinor.inner_voice.api;

import java.util.Optional;

/** Pure, deterministic state for encounter acquisition, persistence and loss grace. */
public final class EncounterArbiter {
    /**
     * GRACE means an active key is still held although the latest candidate did not confirm it.
     */
    public enum State { NONE, PENDING, ACTIVE, GRACE }

    /**
     * A null key becomes an empty string and null timing becomes DEFAULT, so update never sees
     * nulls here.
     */
    public record Candidate(String key, int priority, double score, EncounterTiming timing) {
        public Candidate {
            key = key == null ? "" : key;
            timing = timing == null ? EncounterTiming.DEFAULT : timing;
        }
    }

    /**
     * changed is true only when activeKey differs from the previous call, on acquiring a new key
     * or dropping to none.
     */
    public record Result(State state, String activeKey, String pendingKey, boolean changed) {
    }

    private String activeKey = "";
    private String pendingKey = "";
    private long pendingSinceMs;
    /**
     * Refreshed on every tick that confirms or acquires the active key; grace is measured from
     * here.
     */
    private long lastActiveSeenMs;
    /**
     * Timing of the last confirmed active candidate; its lossGraceMs governs grace even while
     * another candidate is pending.
     */
    private EncounterTiming activeTiming = EncounterTiming.DEFAULT;

    public Result update(Optional<Candidate> resolved, long nowMs) {
        Candidate candidate = resolved.orElse(null);
        if (!activeKey.isBlank() && candidate != null && activeKey.equals(candidate.key())) {
            lastActiveSeenMs = nowMs;
            activeTiming = candidate.timing();
            clearPending();
            return result(State.ACTIVE, false);
        }
        if (candidate != null) {
            // Only a different key restarts the pending clock, so a steady candidate accumulates
            // time across calls.
            if (!candidate.key().equals(pendingKey)) {
                pendingKey = candidate.key();
                pendingSinceMs = nowMs;
            }
            // With DEFAULT timing, a candidate first seen at 0 is still PENDING at 499 and becomes
            // ACTIVE at 500 with changed true; acquireMs 0 acquires on the first call.
            if (nowMs - pendingSinceMs >= candidate.timing().acquireMs()) {
                boolean changed = !activeKey.equals(candidate.key());
                activeKey = candidate.key();
                activeTiming = candidate.timing();
                lastActiveSeenMs = nowMs;
                clearPending();
                return result(State.ACTIVE, changed);
            }
            // The old active key is kept while a challenger waits. After grace runs out this
            // returns PENDING but leaves activeKey set until the challenger acquires.
            if (!activeKey.isBlank() && nowMs - lastActiveSeenMs <= activeTiming.lossGraceMs()) {
                return result(State.GRACE, false);
            }
            return result(State.PENDING, false);
        }
        clearPending();
        // Active at 500 with DEFAULT timing and no candidate afterwards: GRACE up to 3500, NONE
        // with changed true at 3501.
        if (!activeKey.isBlank() && nowMs - lastActiveSeenMs <= activeTiming.lossGraceMs()) {
            return result(State.GRACE, false);
        }
        boolean changed = !activeKey.isBlank();
        activeKey = "";
        return result(State.NONE, changed);
    }

    public void reset() {
        activeKey = "";
        lastActiveSeenMs = 0;
        activeTiming = EncounterTiming.DEFAULT;
        clearPending();
    }

    private Result result(State state, boolean changed) {
        return new Result(state, activeKey, pendingKey, changed);
    }

    private void clearPending() {
        pendingKey = "";
        pendingSinceMs = 0;
    }
}
