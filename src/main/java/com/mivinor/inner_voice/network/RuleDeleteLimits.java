/*
 * Bounds a rule-deletion request before it is acted on: at most 512 ids, each non-null, non-blank
 * and at most 256 characters long.
 */
package com.mivinor.inner_voice.network;

import java.util.List;

public final class RuleDeleteLimits {
    public static final int MAX_RULE_IDS = 512;
    public static final int MAX_RULE_ID_LENGTH = 256;

    private RuleDeleteLimits() {
    }

    /**
     * One bad id rejects the whole list. The returned list is an unmodifiable copy, so later
     * changes to the argument do not reach it.
     */
    public static List<String> validate(final List<String> ruleIds) {
        if (ruleIds == null || ruleIds.isEmpty() || ruleIds.size() > MAX_RULE_IDS) {
            throw new IllegalArgumentException("Invalid rule delete count");
        }
        for (final String ruleId : ruleIds) {
            if (ruleId == null || ruleId.isBlank() || ruleId.length() > MAX_RULE_ID_LENGTH) {
                throw new IllegalArgumentException("Invalid rule id in delete request");
            }
        }
        return List.copyOf(ruleIds);
    }

    /**
     * Unlike validate, a count of zero passes here: 0 returns 0, while 513 or -1 throws.
     */
    public static int validateCount(final int count) {
        if (count < 0 || count > MAX_RULE_IDS) {
            throw new IllegalArgumentException("Invalid rule delete count");
        }
        return count;
    }
}
