/*
 * Tests an entity against a rule. The ownership check runs first. The entity is then written into
 * a fresh CompoundTag only when structured or raw NBT conditions exist, and both kinds must pass.
 * A structured condition resolves its path to zero or more tags and compares each one.
 */
package com.mivinor.inner_voice.api;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.arguments.NbtPathArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.entity.Entity;

/** Matches entities against structured and raw SNBT rule conditions. */
public final class NbtRuleMatcher {
    private NbtRuleMatcher() {}

    public static boolean matches(Entity entity, InnerVoiceRule rule) {
        if (!EntityOwnershipMatcher.matches(entity, rule)) return false;
        NbtRuleConditions configured = NbtRuleConditions.from(rule.extensions());
        String rawNbt = RawNbtPredicate.from(rule.extensions());
        // No NBT conditions means a match without building a tag at all.
        if (configured.conditions().isEmpty() && rawNbt.isBlank()) return true;
        CompoundTag tag = new CompoundTag();
        // The empty tag is passed to m_20240_ and then tested; a RuntimeException there makes the
        // entity fail the rule.
        try { entity.m_20240_(tag); }
        catch (RuntimeException ignored) { return false; }
        return matches(tag, configured) && RawNbtPredicate.matches(tag, rawNbt);
    }

    public static boolean matches(CompoundTag tag, NbtRuleConditions configured) {
        // Needed for ANY logic: anyMatch on an empty stream is false, which would otherwise reject
        // every entity.
        if (configured.conditions().isEmpty()) return true;
        return configured.logic() == NbtRuleConditions.Logic.ALL
                ? configured.conditions().stream().allMatch(condition -> matches(tag, condition))
                : configured.conditions().stream().anyMatch(condition -> matches(tag, condition));
    }

    public static boolean matches(CompoundTag root, NbtCondition condition) {
        Collection<Tag> values;
        try {
            // A path that fails to parse or resolve gives no values. EXISTS then fails, NOT_EXISTS
            // passes, and every other operator fails at the empty check below.
            values = NbtPathArgument.m_99487_()
                    .parse(new StringReader(condition.path()))
                    .m_99638_(root);
        } catch (CommandSyntaxException | RuntimeException ignored) {
            values = List.of();
        }
        if (condition.operator() == NbtCondition.Operator.EXISTS) return !values.isEmpty();
        if (condition.operator() == NbtCondition.Operator.NOT_EXISTS) return values.isEmpty();
        if (values.isEmpty()) return false;
        boolean any = values.stream().anyMatch(tag -> compare(tag, condition));
        // NOT_EQUALS runs the equality test and negates it, so it passes only if no resolved tag
        // equals the value. If the path yields "a" and "b", NOT_EQUALS "a" fails.
        return condition.operator() == NbtCondition.Operator.NOT_EQUALS ? !any : any;
    }

    public static boolean isValidPath(String path) {
        // Rejects null, blank and paths longer than 256 characters before trying to parse.
        if (path == null || path.isBlank() || path.length() > 256) return false;
        try { NbtPathArgument.m_99487_().parse(new StringReader(path)); return true; }
        catch (CommandSyntaxException | RuntimeException ignored) { return false; }
    }

    private static boolean compare(Tag actual, NbtCondition condition) {
        // CONTAINS is a substring test on the text that m_7916_ returns for the tag.
        if (condition.operator() == NbtCondition.Operator.CONTAINS)
            return actual.m_7916_().contains(condition.value());
        if (condition.operator() == NbtCondition.Operator.GREATER_THAN
                || condition.operator() == NbtCondition.Operator.LESS_THAN) {
            // Ordering only applies to numeric tags, and the value must parse as a double, so
            // "ten" or a string tag never matches.
            if (!(actual instanceof NumericTag numeric)) return false;
            try {
                double expected = Double.parseDouble(condition.value());
                return condition.operator() == NbtCondition.Operator.GREATER_THAN
                        ? numeric.m_7061_() > expected : numeric.m_7061_() < expected;
            } catch (NumberFormatException ignored) { return false; }
        }
        // Reached for EQUALS and NOT_EQUALS. It matches when the value parses to an equal tag, or
        // when its text equals the tag's m_7916_ text.
        return actual.equals(parseValue(condition.value())) || actual.m_7916_().equals(condition.value());
    }

    private static Tag parseValue(String value) {
        // A syntax error gives null; equals(null) is false, so only the text comparison can still
        // match.
        try { return new TagParser(new StringReader(value)).m_129371_(); }
        catch (CommandSyntaxException ignored) { return null; }
    }
}
