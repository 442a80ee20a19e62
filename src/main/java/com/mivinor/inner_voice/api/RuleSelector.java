/*
 * Picks one rule per target among rules of a given kind, using priority and then id, so the result
 * does not depend on the input order. The returned map cannot be modified and iterates targets in
 * sorted order.
 */
package com.mivinor.inner_voice.api;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/** Deterministic selection of the preferred rule per target. */
public final class RuleSelector {
    private RuleSelector() {}

    public static Map<String, InnerVoiceRule> highestByTarget(Collection<InnerVoiceRule> rules, InnerVoiceRule.TargetKind kind) {
        // TreeMap keeps targets sorted; copying it into a LinkedHashMap keeps that order in the
        // returned view.
        TreeMap<String, InnerVoiceRule> selected = new TreeMap<>();
        if (rules == null || kind == null) return Collections.unmodifiableMap(new LinkedHashMap<>(selected));
        for (InnerVoiceRule rule : rules) {
            if (rule == null || rule.targetKind() != kind) continue;
            // Null rules and rules of other kinds are skipped; rules that share a target are
            // reduced pairwise by preferred.
            selected.merge(rule.target(), rule, RuleSelector::preferred);
        }
        return Collections.unmodifiableMap(new LinkedHashMap<>(selected));
    }

    /**
     * Higher priority wins. On a tie the id that sorts first wins, so priorities 5 and 5 with ids
     * "a:x" and "b:y" select "a:x"; equal ids keep first.
     */
    public static InnerVoiceRule preferred(InnerVoiceRule first, InnerVoiceRule second) {
        if (first.priority() != second.priority()) return first.priority() > second.priority() ? first : second;
        return first.id().compareTo(second.id()) <= 0 ? first : second;
    }
}
