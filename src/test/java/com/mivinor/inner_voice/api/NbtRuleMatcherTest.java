/*
 * Exercises the entity side of rules: NBT conditions and raw SNBT read by NbtRuleMatcher,
 * ownership as EntityOwnershipMatcher and its adapters decide it, and the target selectors of
 * EntityRuleMatcher. Each rule is decoded from JSON by InnerVoiceRuleCodec, so the extension keys
 * are read as a data pack would give them. Entities are made with no level, and the adapters and
 * tag bindings registered here stay in place for the rest of the run.
 */
package com.mivinor.inner_voice.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.inner_voice.config.InnerVoiceRuleCodec;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;

import org.junit.jupiter.api.Test;

class NbtRuleMatcherTest {
    /**
     * All rules share the id test:rule; only the target kind, the target and the extensions object
     * differ.
     */
    private static InnerVoiceRule rule(String kind, String target, String extensions) {
        return InnerVoiceRuleCodec.decode("{\"id\": \"test:rule\", \"targetKind\": \"" + kind + "\", \"target\": \"" + target
                + "\", \"extensions\": " + extensions + "}").rule();
    }

    /**
     * Loads the wither from tag data that includes the keys of the given SNBT, which the
     * conditions then read.
     */
    private static Mob wither(String snbt) throws Exception {
        Mob wither = EntityType.WITHER.m_20615_(null);
        wither.m_20258_(wither.m_20240_(new net.minecraft.nbt.CompoundTag()).m_128391_(TagParser.m_129359_(snbt)));
        return wither;
    }

    @Test
    void structuredConditionsUseEveryOperator() throws Exception {
        Mob wither = wither("{Health:150.0f,Invul:0,Tags:[\"angry\",\"boss\"],Armor:{Level:3}}");
        // Each condition runs alone: equals compares the text 0 with the stored number,
        // Armor.Level reaches into a nested compound, contains finds ngr inside one element of
        // Tags[], Health 150 is above and not below 100, and a non-numeric bound such as many
        // makes the comparison false rather than failing.
        Map<String, Boolean> expected = Map.of(
                "{\"path\":\"Invul\",\"operator\":\"exists\"}", true,
                "{\"path\":\"CustomName\",\"operator\":\"not_exists\"}", true,
                "{\"path\":\"Invul\",\"operator\":\"equals\",\"value\":\"0\"}", true,
                "{\"path\":\"Armor.Level\",\"operator\":\"not_equals\",\"value\":\"3\"}", false,
                "{\"path\":\"Tags[]\",\"operator\":\"contains\",\"value\":\"ngr\"}", true,
                "{\"path\":\"Health\",\"operator\":\"greater_than\",\"value\":\"100\"}", true,
                "{\"path\":\"Health\",\"operator\":\"less_than\",\"value\":\"100\"}", false,
                "{\"path\":\"Health\",\"operator\":\"less_than\",\"value\":\"many\"}", false);
        expected.forEach((condition, matches) -> assertEquals(matches, NbtRuleMatcher.matches(wither,
                rule("entity", "minecraft:wither", "{\"inner_voice:nbt_conditions\": [" + condition + "]}")), condition));

        // Invul exists but Missing does not: by default every condition must hold, and nbt_logic
        // any lets one suffice.
        String oneFails = "[{\"path\":\"Invul\",\"operator\":\"exists\"},{\"path\":\"Missing\",\"operator\":\"exists\"}]";
        assertFalse(NbtRuleMatcher.matches(wither, rule("entity", "minecraft:wither",
                "{\"inner_voice:nbt_conditions\": " + oneFails + "}")));
        assertTrue(NbtRuleMatcher.matches(wither, rule("entity", "minecraft:wither",
                "{\"inner_voice:nbt_conditions\": " + oneFails + ", \"inner_voice:nbt_logic\": \"any\"}")));
        // A path with an unclosed bracket is invalid.
        assertFalse(NbtRuleMatcher.isValidPath("Items[{"));
    }

    @Test
    void rawSnbtIsASubsetMatch() throws Exception {
        // The raw SNBT holds when each key it names is present with a matching value: the
        // one-element list boss matches a list that also has angry, and ForgeData need only
        // contain phase:2.
        Mob wither = wither("{Invul:0,Tags:[\"angry\",\"boss\"],ForgeData:{phase:2}}");
        assertTrue(NbtRuleMatcher.matches(wither, rule("entity", "minecraft:wither", "{\"inner_voice:nbt\": \"{Tags:[\\\"boss\\\"],ForgeData:{phase:2}}\"}")));
        assertFalse(NbtRuleMatcher.matches(wither, rule("entity", "minecraft:wither", "{\"inner_voice:nbt\": \"{Invul:1}\"}")));
        // Text that does not parse is invalid, and SNBT that parses to a list rather than a
        // compound gives exactly one validation message.
        assertFalse(RawNbtPredicate.isValid("{Invul:"));
        assertEquals(List.of("NBT must be a valid compound tag"),
                rule("entity", "minecraft:wither", "{\"inner_voice:nbt\": \"[1,2]\"}").validate());
    }

    @Test
    void ownershipComesFromTamingOwnerDataOrAnAdapter() throws Exception {
        TamableAnimal wolf = EntityType.WOLF.m_20615_(null);
        // A fresh wolf has no owner, so it matches the unowned rule.
        InnerVoiceRule unowned = rule("entity", "minecraft:wolf", "{\"inner_voice:ownership\": \"unowned\"}");
        InnerVoiceRule owned = rule("entity", "minecraft:wolf", "{\"inner_voice:ownership\": \"owned\"}");
        assertTrue(NbtRuleMatcher.matches(wolf, unowned));
        // Once it has an Owner it matches owned and no longer unowned.
        wolf.m_20258_(TagParser.m_129359_("{Owner:[I;1,2,3,4]}"));
        assertTrue(NbtRuleMatcher.matches(wolf, owned));
        assertFalse(NbtRuleMatcher.matches(wolf, unowned));

        Mob zombie = EntityType.ZOMBIE.m_20615_(null);
        // An OwnerUUID inside a nested compound of the persistent data counts, even with a value
        // such as abc that is no UUID.
        zombie.getPersistentData().put("Companion", TagParser.m_129359_("{OwnerUUID:\"abc\"}"));
        assertTrue(EntityOwnershipMatcher.isOwned(zombie));
        Mob skeleton = EntityType.SKELETON.m_20615_(null);
        skeleton.getPersistentData().putString("OwnerUUID", "00000000-0000-0000-0000-000000000000");
        assertFalse(EntityOwnershipMatcher.isOwned(skeleton));
        // The adapter answers true only for this custom name and empty for other entities, leaving
        // them to the built-in checks.
        skeleton.setCustomName("Adapter owned");
        InnerVoiceApi.registerEntityOwnershipAdapter(new EntityOwnershipAdapter() {
            public String id() { return "test:by_name"; }
            public Optional<Boolean> isOwned(net.minecraft.world.entity.Entity entity) {
                return entity.m_7755_().getString().equals("Adapter owned") ? Optional.of(true) : Optional.empty();
            }
        });
        assertTrue(EntityOwnershipMatcher.isOwned(skeleton));
    }

    @Test
    void selectorsMatchEntityTagAndCustomTargets() {
        Mob wither = EntityType.WITHER.m_20615_(null);
        wither.setCustomName("Withered King");
        ResourceLocation bosses = ResourceLocation.m_135820_("test:bosses");
        // Binds test:bosses to the wither type so that the tag selector has a member to match.
        BuiltInRegistries.f_256780_.bindTags(Map.of(TagKey.m_203882_(Registries.f_256939_, bosses), List.of(EntityType.WITHER)));

        assertTrue(EntityRuleMatcher.matchesSelector(wither, rule("entity", "minecraft:wither", "{}")));
        assertFalse(EntityRuleMatcher.matchesSelector(wither, rule("entity", "minecraft:zombie", "{}")));
        // An entity rule with an empty target puts no limit on the type, so the wither is
        // selected.
        assertTrue(EntityRuleMatcher.matchesSelector(wither, rule("entity", "", "{\"inner_voice:ownership\": \"unowned\"}")));
        assertTrue(EntityRuleMatcher.matchesSelector(wither, rule("entity_tag", "#test:bosses", "{}")));
        assertFalse(EntityRuleMatcher.matchesSelector(EntityType.ZOMBIE.m_20615_(null), rule("entity_tag", "test:bosses", "{}")));
        // A custom rule can select by entity type and by part of the custom name, as King is part
        // of Withered King.
        assertTrue(EntityRuleMatcher.matchesSelector(wither, rule("custom", "test:king",
                "{\"inner_voice:entity_type\": \"minecraft:wither\", \"inner_voice:custom_name_contains\": \"King\"}")));
        // custom_name asks for the whole name, so Withered alone does not select.
        assertFalse(EntityRuleMatcher.matchesSelector(wither, rule("custom", "test:king",
                "{\"inner_voice:custom_name\": \"Withered\"}")));
        // A custom target with no selecting extensions matches nothing until an adapter claims it;
        // the one below claims any rule whose target is test:adapter.
        InnerVoiceRule adapterRule = rule("custom", "test:adapter", "{}");
        assertFalse(EntityRuleMatcher.matchesSelector(wither, adapterRule));
        InnerVoiceApi.registerCustomEntityRuleAdapter(new CustomEntityRuleAdapter() {
            public String id() { return "test:custom"; }
            public boolean matches(net.minecraft.world.entity.LivingEntity entity, InnerVoiceRule rule) {
                return rule.target().equals("test:adapter");
            }
        });
        assertTrue(EntityRuleMatcher.matchesSelector(wither, adapterRule));
    }
}
