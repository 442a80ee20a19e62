/*
 * Enforces size ceilings on a rule snapshot: the number of rules, the UTF-8 size of each rule and
 * the running total across all rules. validateEncodedRules checks the count first, then folds each
 * rule through addEncodedRule. Either one oversized rule or a cumulative total above 8 MiB fails
 * the whole snapshot.
 */
package com.mivinor.inner_voice.network;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** Hard resource boundaries for a complete rule snapshot. */
final class RuleSnapshotLimits {
    static final int MAX_RULES = 4_096;
    static final int MAX_RULE_BYTES = 256 * 1_024;
    static final int MAX_SNAPSHOT_BYTES = 8 * 1_024 * 1_024;

    private RuleSnapshotLimits() {
    }

    static void validateCount(final int count) {
        if (count < 0 || count > MAX_RULES) {
            throw new IllegalArgumentException("Invalid Inner Voice rule count: " + count);
        }
    }

    static void validateEncodedRules(final List<String> encodedRules) {
        validateCount(encodedRules.size());
        int total = 0;
        for (final String encoded : encodedRules) {
            total = addEncodedRule(total, encoded);
        }
    }

    /**
     * Returns the new running total, so callers pass 0 for the first rule and the previous result
     * after that. A rule of exactly 262144 bytes passes. Math.addExact throws ArithmeticException
     * on int overflow instead of wrapping.
     */
    static int addEncodedRule(final int currentBytes, final String encoded) {
        final int bytes = utf8Bytes(encoded);
        if (bytes > MAX_RULE_BYTES) {
            throw new IllegalArgumentException("Inner Voice rule exceeds " + MAX_RULE_BYTES + " UTF-8 bytes");
        }
        final int total = Math.addExact(currentBytes, bytes);
        if (total > MAX_SNAPSHOT_BYTES) {
            throw new IllegalArgumentException("Inner Voice rule snapshot exceeds " + MAX_SNAPSHOT_BYTES + " UTF-8 bytes");
        }
        return total;
    }

    static int utf8Bytes(final String value) {
        // Counts encoded bytes, not chars: "é" is one char but two UTF-8 bytes. A null value
        // counts as zero.
        return value == null ? 0 : value.getBytes(StandardCharsets.UTF_8).length;
    }
}
