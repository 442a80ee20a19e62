/*
 * Defines one Forge SimpleChannel and the fourteen packet records that carry data between the
 * mod's client and server halves. register builds the channel and gives each packet an id in call
 * order. The static send and request helpers check that the channel exists and, for server sends,
 * that the peer has the channel, then hand a packet to it. Every record pairs an encode and decode
 * that bound counts and string lengths with a handle method. A client handle passes the data to a
 * client manager on the client dist only. A server handle acts for the sending player, either
 * delegating to a server service or building and sending a reply.
 */
package com.mivinor.inner_voice.network;

import com.mivinor.inner_voice.InnerVoiceLog;
import com.mivinor.inner_voice.api.EntityOwnershipCondition;
import com.mivinor.inner_voice.api.EntityOwnershipMatcher;
import com.mivinor.inner_voice.api.EntityRuleMatcher;
import com.mivinor.inner_voice.api.InnerVoiceRule;
import com.mivinor.inner_voice.api.NbtRuleConditions;
import com.mivinor.inner_voice.api.NbtRuleMatcher;
import com.mivinor.inner_voice.api.RawNbtPredicate;
import com.mivinor.inner_voice.client.AdvancementCatalog;
import com.mivinor.inner_voice.client.BossMusicManager;
import com.mivinor.inner_voice.client.InnerVoiceManagerScreen;
import com.mivinor.inner_voice.client.InnerVoiceRuleManager;
import com.mivinor.inner_voice.client.ServerNbtMatchCache;
import com.mivinor.inner_voice.client.StructureCatalog;
import com.mivinor.inner_voice.client.VoiceProfileManager;
import com.mivinor.inner_voice.config.InnerVoiceRuleCodec;
import com.mivinor.inner_voice.server.ServerRuleDeletionService;
import com.mivinor.inner_voice.server.ServerRuleManager;
import com.mivinor.inner_voice.server.ServerRuleSaveService;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.Logger;

/**
 * Static holder only; the private constructor blocks instances, and all state lives in the static
 * channel and counter fields.
 */
public final class InnerVoiceNetwork {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The version supplier returns this string, and both acceptMissingOr predicates require it. A
     * peer with a different string is refused, while a peer with no channel at all is still
     * accepted.
     */
    private static final String VERSION = "6";
    /**
     * Caps how many structure ids one catalog packet may hold; the constructor and decode both
     * enforce it.
     */
    private static final int MAX_STRUCTURE_CATALOG_SIZE = 8_192;
    private static final int MAX_STRUCTURE_ID_LENGTH = 256;
    /**
     * Used three ways: sendNbtQuery trims to it, the query constructor and decode reject more, and
     * the match snapshot caps its entity map with it.
     */
    public static final int MAX_NBT_QUERY_ENTITIES = 128;
    /**
     * Checked in NbtMatchSnapshotPacket encode and decode. The server handler also limits each
     * entity's match list to this size, so a list it builds never trips the encode check.
     */
    private static final int MAX_NBT_RULES_PER_ENTITY = 32;
    /**
     * The server handler limits its rule selection to this many. The match snapshot's knownRules
     * list is built from that selection, so the constructor's check on it cannot fail there.
     */
    private static final int MAX_NBT_KNOWN_RULES = 512;
    private static final int MAX_RULE_ID_LENGTH = 256;
    private static final int MAX_ADVANCEMENT_CATALOG_SIZE = 8_192;
    private static final int MAX_ADVANCEMENT_TEXT_LENGTH = 256;

    /**
     * Stays null until register runs; every send path checks it, so calls made before registration
     * do nothing instead of throwing.
     */
    private static SimpleChannel channel;
    /**
     * Post-incremented by nextId, so the fourteen registrations in register take ids 0 through 13
     * in order.
     */
    private static int packetId;

    private InnerVoiceNetwork() {
    }

    /**
     * Must run once before any send. Packet ids come from call order, so both sides must register
     * the same packets in the same sequence, or ids will map to the wrong records.
     */
    public static void register() {
        channel = NetworkRegistry.newSimpleChannel(
                Objects.requireNonNull(ResourceLocation.m_135820_("inner_voice:main")),
                () -> VERSION,
                NetworkRegistry.acceptMissingOr(VERSION),
                NetworkRegistry.acceptMissingOr(VERSION)
        );
        // First registration, so StructureSyncPacket gets id 0.
        channel.messageBuilder(StructureSyncPacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StructureSyncPacket::encode).decoder(StructureSyncPacket::decode)
                .consumerMainThread(StructureSyncPacket::handle).add();
        channel.messageBuilder(AdvancementEarnedPacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AdvancementEarnedPacket::encode).decoder(AdvancementEarnedPacket::decode)
                .consumerMainThread(AdvancementEarnedPacket::handle).add();
        channel.messageBuilder(RuleSnapshotPacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RuleSnapshotPacket::encode).decoder(RuleSnapshotPacket::decode)
                .consumerMainThread(RuleSnapshotPacket::handle).add();
        channel.messageBuilder(StructureCatalogPacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StructureCatalogPacket::encode).decoder(StructureCatalogPacket::decode)
                .consumerMainThread(StructureCatalogPacket::handle).add();
        // Client-to-server direction; this handler runs for the sending player on the server.
        channel.messageBuilder(NbtQueryPacket.class, nextId(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(NbtQueryPacket::encode).decoder(NbtQueryPacket::decode)
                .consumerMainThread(NbtQueryPacket::handle).add();
        channel.messageBuilder(NbtMatchSnapshotPacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(NbtMatchSnapshotPacket::encode).decoder(NbtMatchSnapshotPacket::decode)
                .consumerMainThread(NbtMatchSnapshotPacket::handle).add();
        channel.messageBuilder(DeleteRulesPacket.class, nextId(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(DeleteRulesPacket::encode).decoder(DeleteRulesPacket::decode)
                .consumerMainThread(DeleteRulesPacket::handle).add();
        channel.messageBuilder(DeleteRulesResultPacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DeleteRulesResultPacket::encode).decoder(DeleteRulesResultPacket::decode)
                .consumerMainThread(DeleteRulesResultPacket::handle).add();
        channel.messageBuilder(SaveRulesPacket.class, nextId(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(SaveRulesPacket::encode).decoder(SaveRulesPacket::decode)
                .consumerMainThread(SaveRulesPacket::handle).add();
        channel.messageBuilder(SaveRulesResultPacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SaveRulesResultPacket::encode).decoder(SaveRulesResultPacket::decode)
                .consumerMainThread(SaveRulesResultPacket::handle).add();
        channel.messageBuilder(OpenEditorRequestPacket.class, nextId(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(OpenEditorRequestPacket::encode).decoder(OpenEditorRequestPacket::decode)
                .consumerMainThread(OpenEditorRequestPacket::handle).add();
        channel.messageBuilder(OpenEditorPacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenEditorPacket::encode).decoder(OpenEditorPacket::decode)
                .consumerMainThread(OpenEditorPacket::handle).add();
        channel.messageBuilder(AdvancementCatalogRequestPacket.class, nextId(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(AdvancementCatalogRequestPacket::encode).decoder(AdvancementCatalogRequestPacket::decode)
                .consumerMainThread(AdvancementCatalogRequestPacket::handle).add();
        channel.messageBuilder(AdvancementCatalogPacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AdvancementCatalogPacket::encode).decoder(AdvancementCatalogPacket::decode)
                .consumerMainThread(AdvancementCatalogPacket::handle).add();
    }

    /**
     * Sends nothing when canSend fails, for example when the player's client lacks the channel.
     */
    public static void sendStructure(ServerPlayer player, String structureId) {
        if (canSend(player)) {
            channel.send(PacketDistributor.PLAYER.with(() -> player), new StructureSyncPacket(structureId));
        }
    }

    public static void sendAdvancementEarned(ServerPlayer player, String advancementId) {
        if (canSend(player)) {
            channel.send(PacketDistributor.PLAYER.with(() -> player), new AdvancementEarnedPacket(advancementId));
        }
    }

    public static void sendRuleSnapshot(ServerPlayer player, List<InnerVoiceRule> rules) {
        if (canSend(player)) {
            channel.send(PacketDistributor.PLAYER.with(() -> player), new RuleSnapshotPacket(rules));
        }
    }

    public static void sendStructureCatalog(ServerPlayer player, List<String> structureIds) {
        if (canSend(player)) {
            channel.send(PacketDistributor.PLAYER.with(() -> player), new StructureCatalogPacket(structureIds));
        }
    }

    /**
     * Returns false instead of throwing when register has not run or the connection is null.
     */
    public static boolean isRemotePresent(Connection connection) {
        return channel != null && connection != null && channel.isRemotePresent(connection);
    }

    /**
     * Client-side entry point; a null or empty list sends nothing.
     */
    public static void sendNbtQuery(List<Integer> entityIds) {
        if (channel == null || entityIds == null || entityIds.isEmpty()) {
            return;
        }
        // Duplicates are dropped before the cap is applied. [5, 5, 7] sends [5, 7], and 200
        // distinct ids send only the first 128, so the NbtQueryPacket size check never throws on
        // this path.
        channel.sendToServer(new NbtQueryPacket(entityIds.stream().distinct()
                .limit(MAX_NBT_QUERY_ENTITIES).toList()));
    }

    /**
     * The DeleteRulesPacket constructor runs RuleDeleteLimits.validate on ruleIds before anything
     * is sent, so any exception it raises reaches this caller.
     */
    public static void sendDeleteRules(long requestId, List<String> ruleIds) {
        if (channel == null) {
            return;
        }
        channel.sendToServer(new DeleteRulesPacket(requestId, ruleIds));
    }

    public static void sendDeleteResult(ServerPlayer player, long requestId, DeleteStatus status,
                                        List<String> deletedRuleIds) {
        if (canSend(player)) {
            channel.send(PacketDistributor.PLAYER.with(() -> player),
                    new DeleteRulesResultPacket(requestId, status, deletedRuleIds));
        }
    }

    /**
     * A null list becomes empty, and the SaveRulesPacket constructor throws for an empty list, so
     * callers must pass at least one rule.
     */
    public static void sendSaveRules(long requestId, List<InnerVoiceRule> rules) {
        if (channel == null) {
            return;
        }
        channel.sendToServer(new SaveRulesPacket(requestId, rules));
    }

    public static void sendSaveResult(ServerPlayer player, long requestId, SaveStatus status, int savedCount) {
        if (canSend(player)) {
            channel.send(PacketDistributor.PLAYER.with(() -> player),
                    new SaveRulesResultPacket(requestId, status, savedCount));
        }
    }

    /**
     * Carries no payload; the server answers with an AdvancementCatalogPacket.
     */
    public static void requestAdvancementCatalog() {
        if (channel != null) {
            channel.sendToServer(new AdvancementCatalogRequestPacket());
        }
    }

    /**
     * Carries no payload; the server answers with an OpenEditorPacket stating whether the editor
     * may open.
     */
    public static void requestOpenEditor() {
        if (channel != null) {
            channel.sendToServer(new OpenEditorRequestPacket());
        }
    }

    /**
     * The flag is taken as given; the caller decides authorization.
     */
    public static void sendOpenEditor(ServerPlayer player, boolean authorized) {
        if (canSend(player)) {
            channel.send(PacketDistributor.PLAYER.with(() -> player), new OpenEditorPacket(authorized));
        }
    }

    /**
     * Returns the current value, then increments it, so the first call yields 0.
     */
    private static int nextId() {
        return packetId++;
    }

    /**
     * All four checks must pass: a channel, a player, a non-null f_8906_ on that player, and a
     * Connection from f_8906_.f_9742_ that has this channel on the remote side.
     */
    private static boolean canSend(ServerPlayer player) {
        return channel != null && player != null
                && player.f_8906_ != null
                && channel.isRemotePresent(player.f_8906_.f_9742_);
    }

    /**
     * A null id is written as an empty string, so a decoded packet never holds null. The same 512
     * limit is used for writing and reading.
     */
    public record StructureSyncPacket(String structureId) {
        private static void encode(StructureSyncPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(packet.structureId == null ? "" : packet.structureId, 512);
        }

        private static StructureSyncPacket decode(FriendlyByteBuf buffer) {
            return new StructureSyncPacket(buffer.m_130136_(512));
        }

        private static void handle(StructureSyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // The client-only manager is referenced inside nested suppliers that run only on the
            // client dist, so a dedicated server never touches that class.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> VoiceProfileManager.setCurrentStructureId(packet.structureId)));
            // The packet is marked handled at once; the queued work runs later.
            context.setPacketHandled(true);
        }
    }

    public record AdvancementEarnedPacket(String advancementId) {
        private static void encode(AdvancementEarnedPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(packet.advancementId == null ? "" : packet.advancementId, 512);
        }

        private static AdvancementEarnedPacket decode(FriendlyByteBuf buffer) {
            return new AdvancementEarnedPacket(buffer.m_130136_(512));
        }

        private static void handle(AdvancementEarnedPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> BossMusicManager.onAdvancementEarned(packet.advancementId)));
            context.setPacketHandled(true);
        }
    }

    /**
     * The compact constructor turns null into an empty list and copies the rules, so later changes
     * to the caller's list do not alter what is sent.
     */
    public record RuleSnapshotPacket(List<InnerVoiceRule> rules) {
        public RuleSnapshotPacket {
            rules = rules == null ? List.of() : List.copyOf(rules);
        }

        private static void encode(RuleSnapshotPacket packet, FriendlyByteBuf buffer) {
            // All rules are encoded and validated before the first byte is written. A rejection
            // therefore throws while the buffer is still empty.
            List<String> encodedRules = packet.rules.stream().map(InnerVoiceRuleCodec::encode).toList();
            RuleSnapshotLimits.validateEncodedRules(encodedRules);
            buffer.m_130130_(encodedRules.size());
            for (String encoded : encodedRules) {
                buffer.m_130072_(encoded, RuleSnapshotLimits.MAX_RULE_BYTES);
            }
        }

        private static RuleSnapshotPacket decode(FriendlyByteBuf buffer) {
            // The count is validated before it sizes the ArrayList, so a huge count read from the
            // wire throws before any allocation.
            int count = buffer.m_130242_();
            RuleSnapshotLimits.validateCount(count);
            List<InnerVoiceRule> rules = new ArrayList<>(count);
            int encodedBytes = 0;
            for (int i = 0; i < count; i++) {
                String encoded = buffer.m_130136_(RuleSnapshotLimits.MAX_RULE_BYTES);
                // The returned value is passed back into the next call, so checks made by
                // RuleSnapshotLimits can cover the whole packet as well as single rules.
                encodedBytes = RuleSnapshotLimits.addEncodedRule(encodedBytes, encoded);
                InnerVoiceRuleCodec.DecodeResult decoded = InnerVoiceRuleCodec.decode(encoded);
                // One invalid rule throws, rejecting the whole snapshot with every decode error
                // joined by semicolons.
                if (!decoded.valid()) {
                    throw new IllegalArgumentException("Invalid synced Inner Voice rule: "
                            + String.join("; ", decoded.errors()));
                }
                rules.add(decoded.rule());
            }
            return new RuleSnapshotPacket(rules);
        }

        private static void handle(RuleSnapshotPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> InnerVoiceRuleManager.installServerSnapshot(packet.rules)));
            context.setPacketHandled(true);
        }
    }

    /**
     * Null becomes an empty list. More than 8,192 ids throws at construction, so a packet that is
     * too large is never built.
     */
    public record StructureCatalogPacket(List<String> structureIds) {
        public StructureCatalogPacket {
            structureIds = structureIds == null ? List.of() : List.copyOf(structureIds);
            if (structureIds.size() > MAX_STRUCTURE_CATALOG_SIZE) {
                throw new IllegalArgumentException("Too many structure catalog entries");
            }
        }

        private static void encode(StructureCatalogPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.structureIds.size());
            // Ids are written in list order with the 256 limit that decode uses to read them.
            packet.structureIds.forEach(id -> buffer.m_130072_(id, MAX_STRUCTURE_ID_LENGTH));
        }

        private static StructureCatalogPacket decode(FriendlyByteBuf buffer) {
            int count = buffer.m_130242_();
            // Checked before allocating; a negative count or more than 8,192 throws.
            if (count < 0 || count > MAX_STRUCTURE_CATALOG_SIZE) {
                throw new IllegalArgumentException("Invalid structure catalog count");
            }
            List<String> ids = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                ids.add(buffer.m_130136_(MAX_STRUCTURE_ID_LENGTH));
            }
            return new StructureCatalogPacket(ids);
        }

        private static void handle(StructureCatalogPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> StructureCatalog.install(packet.structureIds)));
            context.setPacketHandled(true);
        }
    }

    /**
     * Null becomes an empty list; more than 128 ids throws. Decode relies on the same check.
     */
    public record NbtQueryPacket(List<Integer> entityIds) {
        public NbtQueryPacket {
            entityIds = entityIds == null ? List.of() : List.copyOf(entityIds);
            if (entityIds.size() > MAX_NBT_QUERY_ENTITIES) {
                throw new IllegalArgumentException("Too many NBT query entities");
            }
        }

        private static void encode(NbtQueryPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.entityIds.size());
            // Each id is written with the same varint writer used for the count, matching the
            // reads in decode.
            packet.entityIds.forEach(buffer::m_130130_);
        }

        private static NbtQueryPacket decode(FriendlyByteBuf buffer) {
            int count = buffer.m_130242_();
            if (count < 0 || count > MAX_NBT_QUERY_ENTITIES) {
                throw new IllegalArgumentException("Invalid NBT query count");
            }
            List<Integer> ids = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                ids.add(buffer.m_130242_());
            }
            return new NbtQueryPacket(ids);
        }

        /**
         * Server-side. It reads ServerRuleManager and the world directly and makes no enqueueWork
         * call, so it relies on consumerMainThread to run on the main thread.
         */
        private static void handle(NbtQueryPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            ServerPlayer player = context.getSender();
            if (player != null) {
                Map<Integer, List<String>> result = new LinkedHashMap<>();
                // A rule is kept when it is enabled and has at least one of: NBT conditions, a
                // non-blank raw predicate, or an ownership condition other than ANY. At most the
                // first 512 in snapshot order are kept.
                List<InnerVoiceRule> serverNbtRules = ServerRuleManager.snapshot().stream()
                        .filter(InnerVoiceRule::enabled)
                        .filter(rule -> !NbtRuleConditions.from(rule.extensions()).conditions().isEmpty()
                                || !RawNbtPredicate.from(rule.extensions()).isBlank()
                                || EntityOwnershipCondition.from(rule.extensions()) != EntityOwnershipCondition.ANY)
                        .limit(MAX_NBT_KNOWN_RULES)
                        .toList();
                for (int entityId : packet.entityIds) {
                    // The id is looked up in the sender's level. A null or non-living result fails
                    // the instanceof test below, and that id is then left out of the result map.
                    Entity raw = player.m_284548_().m_6815_(entityId);
                    // Only living entities within 512 blocks of the player are evaluated.
                    if (raw instanceof LivingEntity living && !(player.m_20280_(living) > 512.0 * 512.0)) {
                        // The selector must match first, then matchesServerRule. The first 32
                        // matching rule ids are kept in rule order.
                        List<String> matches = serverNbtRules.stream()
                                .filter(rule -> EntityRuleMatcher.matchesSelector(living, rule))
                                .filter(rule -> matchesServerRule(living, rule))
                                .map(InnerVoiceRule::id)
                                .limit(MAX_NBT_RULES_PER_ENTITY)
                                .toList();
                        // An entity with no matches still gets an empty list. The client can tell
                        // "evaluated, nothing matched" from "not evaluated", which has no key at
                        // all.
                        result.put(entityId, matches);
                    }
                }
                // Every considered rule id is sent as knownRules, not only the matched ones, so
                // the client cache receives the full set the server checked.
                if (canSend(player)) {
                    channel.send(PacketDistributor.PLAYER.with(() -> player),
                            new NbtMatchSnapshotPacket(result, serverNbtRules.stream().map(InnerVoiceRule::id).toList()));
                }
            }
            context.setPacketHandled(true);
        }
    }

    /**
     * The returned value is always NbtRuleMatcher's result. For non-ANY ownership conditions, the
     * ownership lookup only feeds the log and the state map.
     */
    private static boolean matchesServerRule(LivingEntity entity, InnerVoiceRule rule) {
        boolean baseMatch = NbtRuleMatcher.matches(entity, rule);
        EntityOwnershipCondition ownershipCondition = EntityOwnershipCondition.from(rule.extensions());
        if (ownershipCondition == EntityOwnershipCondition.ANY) {
            return baseMatch;
        }
        boolean owned = EntityOwnershipMatcher.isOwned(entity);
        // The key pairs the rule id with the entity UUID, so each rule/entity pair keeps its own
        // last-seen ownership value.
        String key = rule.id() + "|" + entity.m_20148_();
        // put returns the earlier value. The log line is written only the first time a pair is
        // seen or when its owned flag changes, not on every query.
        Boolean previous = OWNERSHIP_DEBUG_STATES.put(key, owned);
        if (previous == null || previous != owned) {
            InnerVoiceLog.info(LOGGER,
                    "Inner Voice ownership rule={} entity={} uuid={} type={} condition={} owned={} matches={}",
                    rule.id(), entity.m_19879_(), entity.m_20148_(),
                    EntityType.m_20613_(entity.m_6095_()), ownershipCondition, owned, baseMatch);
        }
        // Once the map passes 4,096 entries it is cleared completely, so every pair logs again on
        // its next check.
        if (OWNERSHIP_DEBUG_STATES.size() > 4_096) {
            OWNERSHIP_DEBUG_STATES.clear();
        }
        return baseMatch;
    }

    /**
     * A plain LinkedHashMap with no locking; it is used only from matchesServerRule inside the
     * NbtQueryPacket handler.
     */
    private static final Map<String, Boolean> OWNERSHIP_DEBUG_STATES =
            new LinkedHashMap<>();

    /**
     * The constructor caps entities at 128 and known rules at 512. The per-entity limit of 32 is
     * enforced in encode and decode instead.
     */
    public record NbtMatchSnapshotPacket(Map<Integer, List<String>> matches, List<String> knownRules) {
        public NbtMatchSnapshotPacket {
            // Map.copyOf gives an immutable map with unspecified iteration order, so the
            // LinkedHashMap order built by the handler is not kept on the wire.
            matches = matches == null ? Map.of() : Map.copyOf(matches);
            knownRules = knownRules == null ? List.of() : List.copyOf(knownRules);
            if (matches.size() > MAX_NBT_QUERY_ENTITIES) {
                throw new IllegalArgumentException("Too many NBT match entities");
            }
            if (knownRules.size() > MAX_NBT_KNOWN_RULES) {
                throw new IllegalArgumentException("Too many known NBT rules");
            }
        }

        private static void encode(NbtMatchSnapshotPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.matches.size());
            packet.matches.forEach((entityId, rules) -> {
                // The check runs while writing. An oversized list throws after earlier entries are
                // already in the buffer.
                if (rules.size() > MAX_NBT_RULES_PER_ENTITY) {
                    throw new IllegalArgumentException("Too many NBT rule matches");
                }
                buffer.m_130130_(entityId);
                buffer.m_130130_(rules.size());
                rules.forEach(ruleId -> buffer.m_130072_(ruleId, MAX_RULE_ID_LENGTH));
            });
            buffer.m_130130_(packet.knownRules.size());
            packet.knownRules.forEach(ruleId -> buffer.m_130072_(ruleId, MAX_RULE_ID_LENGTH));
        }

        private static NbtMatchSnapshotPacket decode(FriendlyByteBuf buffer) {
            int entityCount = buffer.m_130242_();
            if (entityCount < 0 || entityCount > MAX_NBT_QUERY_ENTITIES) {
                throw new IllegalArgumentException("Invalid NBT match count");
            }
            // Each entry is read as entity id, rule count, and that many ids, mirroring encode; a
            // repeated entity id replaces the earlier entry.
            Map<Integer, List<String>> matches = new LinkedHashMap<>();
            for (int i = 0; i < entityCount; i++) {
                int entityId = buffer.m_130242_();
                int ruleCount = buffer.m_130242_();
                if (ruleCount < 0 || ruleCount > MAX_NBT_RULES_PER_ENTITY) {
                    throw new IllegalArgumentException("Invalid NBT rule count");
                }
                List<String> rules = new ArrayList<>(ruleCount);
                for (int j = 0; j < ruleCount; j++) {
                    rules.add(buffer.m_130136_(MAX_RULE_ID_LENGTH));
                }
                matches.put(entityId, List.copyOf(rules));
            }
            // The known-rule list follows the entity entries and gets its own bound check before
            // allocation.
            int knownCount = buffer.m_130242_();
            if (knownCount < 0 || knownCount > MAX_NBT_KNOWN_RULES) {
                throw new IllegalArgumentException("Invalid known NBT rule count");
            }
            List<String> knownRules = new ArrayList<>(knownCount);
            for (int i = 0; i < knownCount; i++) {
                knownRules.add(buffer.m_130136_(MAX_RULE_ID_LENGTH));
            }
            return new NbtMatchSnapshotPacket(matches, knownRules);
        }

        private static void handle(NbtMatchSnapshotPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ServerNbtMatchCache.install(packet.matches, packet.knownRules)));
            context.setPacketHandled(true);
        }
    }

    /**
     * Sent as its ordinal. Reordering or inserting constants changes what existing peers decode,
     * so VERSION would need to change with it.
     */
    public enum DeleteStatus {
        SUCCESS,
        PARTIAL_SUCCESS,
        PERMISSION_DENIED,
        NOT_FOUND,
        DELETE_FAILED,
        RELOAD_FAILED
    }

    /**
     * The constructor always passes ruleIds through RuleDeleteLimits.validate, so the decoded list
     * is checked the same way as a locally built one.
     */
    public record DeleteRulesPacket(long requestId, List<String> ruleIds) {
        public DeleteRulesPacket {
            ruleIds = RuleDeleteLimits.validate(ruleIds);
        }

        private static void encode(DeleteRulesPacket packet, FriendlyByteBuf buffer) {
            // Wire layout: request id as a long, then the count, then each rule id with the 256
            // limit.
            buffer.writeLong(packet.requestId);
            buffer.m_130130_(packet.ruleIds.size());
            packet.ruleIds.forEach(ruleId -> buffer.m_130072_(ruleId, MAX_RULE_ID_LENGTH));
        }

        private static DeleteRulesPacket decode(FriendlyByteBuf buffer) {
            long requestId = buffer.readLong();
            // validateCount returns the count that is used, so a rejected value throws before any
            // allocation.
            int count = RuleDeleteLimits.validateCount(buffer.m_130242_());
            List<String> ids = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                ids.add(buffer.m_130136_(MAX_RULE_ID_LENGTH));
            }
            return new DeleteRulesPacket(requestId, ids);
        }

        private static void handle(DeleteRulesPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            ServerPlayer player = context.getSender();
            if (player != null) {
                // The work goes to ServerRuleDeletionService together with the sender and request
                // id; this handler sends no reply itself.
                ServerRuleDeletionService.request(player, packet.requestId, packet.ruleIds);
            }
            context.setPacketHandled(true);
        }
    }

    /**
     * The request id echoes the one in DeleteRulesPacket so the client can pair the result with
     * its request.
     */
    public record DeleteRulesResultPacket(long requestId, DeleteStatus status, List<String> deletedRuleIds) {
        public DeleteRulesResultPacket {
            // A null status becomes DELETE_FAILED, so encode never dereferences null.
            status = status == null ? DeleteStatus.DELETE_FAILED : status;
            // A null or empty list becomes List.of() without calling validate; only a non-empty
            // list goes through RuleDeleteLimits.validate.
            deletedRuleIds = deletedRuleIds == null || deletedRuleIds.isEmpty()
                    ? List.of()
                    : RuleDeleteLimits.validate(deletedRuleIds);
        }

        private static void encode(DeleteRulesResultPacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.requestId);
            buffer.m_130130_(packet.status.ordinal());
            buffer.m_130130_(packet.deletedRuleIds.size());
            packet.deletedRuleIds.forEach(ruleId -> buffer.m_130072_(ruleId, MAX_RULE_ID_LENGTH));
        }

        private static DeleteRulesResultPacket decode(FriendlyByteBuf buffer) {
            long requestId = buffer.readLong();
            int statusOrdinal = buffer.m_130242_();
            // With six constants, valid ordinals are 0 to 5; a value of 6 or a negative value
            // throws before values() is indexed.
            if (statusOrdinal < 0 || statusOrdinal >= DeleteStatus.values().length) {
                throw new IllegalArgumentException("Invalid rule delete status");
            }
            int count = RuleDeleteLimits.validateCount(buffer.m_130242_());
            List<String> ids = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                ids.add(buffer.m_130136_(MAX_RULE_ID_LENGTH));
            }
            return new DeleteRulesResultPacket(requestId, DeleteStatus.values()[statusOrdinal], ids);
        }

        private static void handle(DeleteRulesResultPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> VoiceProfileManager.applyDeleteResult(
                            packet.requestId,
                            packet.status,
                            packet.deletedRuleIds
                    )));
            context.setPacketHandled(true);
        }
    }

    /**
     * Sent by ordinal like DeleteStatus, so the same ordering rule applies; valid values on the
     * wire are 0 to 4.
     */
    public enum SaveStatus {
        SUCCESS,
        PARTIAL_SUCCESS,
        PERMISSION_DENIED,
        SAVE_FAILED,
        RELOAD_FAILED
    }

    /**
     * The constructor encodes every rule to validate it, and encode does the same again. An
     * invalid or oversized set throws when the packet is built, before the client sends it.
     */
    public record SaveRulesPacket(long requestId, List<InnerVoiceRule> rules) {
        public SaveRulesPacket {
            rules = rules == null ? List.of() : List.copyOf(rules);
            List<String> encoded = rules.stream().map(InnerVoiceRuleCodec::encode).toList();
            RuleSnapshotLimits.validateEncodedRules(encoded);
            // Emptiness is checked after validation, so an empty list first goes through
            // validateEncodedRules and then throws "No rules to save".
            if (rules.isEmpty()) {
                throw new IllegalArgumentException("No rules to save");
            }
        }

        private static void encode(SaveRulesPacket packet, FriendlyByteBuf buffer) {
            List<String> encodedRules = packet.rules.stream().map(InnerVoiceRuleCodec::encode).toList();
            RuleSnapshotLimits.validateEncodedRules(encodedRules);
            buffer.writeLong(packet.requestId);
            buffer.m_130130_(encodedRules.size());
            encodedRules.forEach(encoded -> buffer.m_130072_(encoded, RuleSnapshotLimits.MAX_RULE_BYTES));
        }

        /**
         * Wire layout: request id, count, then encoded rule strings. It mirrors
         * RuleSnapshotPacket.decode, with the request id first.
         */
        private static SaveRulesPacket decode(FriendlyByteBuf buffer) {
            long requestId = buffer.readLong();
            int count = buffer.m_130242_();
            RuleSnapshotLimits.validateCount(count);
            List<InnerVoiceRule> rules = new ArrayList<>(count);
            int encodedBytes = 0;
            for (int i = 0; i < count; i++) {
                String encoded = buffer.m_130136_(RuleSnapshotLimits.MAX_RULE_BYTES);
                encodedBytes = RuleSnapshotLimits.addEncodedRule(encodedBytes, encoded);
                InnerVoiceRuleCodec.DecodeResult decoded = InnerVoiceRuleCodec.decode(encoded);
                if (!decoded.valid()) {
                    // Unlike the snapshot decode, this message leaves out the codec's error
                    // details.
                    throw new IllegalArgumentException("Invalid Inner Voice rule save request");
                }
                rules.add(decoded.rule());
            }
            return new SaveRulesPacket(requestId, rules);
        }

        private static void handle(SaveRulesPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            ServerPlayer player = context.getSender();
            if (player != null) {
                // The save goes to ServerRuleSaveService with the sender and request id; any
                // result is sent back later through sendSaveResult.
                ServerRuleSaveService.request(player, packet.requestId, packet.rules);
            }
            context.setPacketHandled(true);
        }
    }

    /**
     * Uses an explicit canonical constructor so it can replace a null status and range-check
     * savedCount before assigning the fields.
     */
    public record SaveRulesResultPacket(long requestId, SaveStatus status, int savedCount) {
        public SaveRulesResultPacket(long requestId, SaveStatus status, int savedCount) {
            if (status == null) {
                status = SaveStatus.SAVE_FAILED;
            }
            // Decode also builds through this constructor, so a savedCount from the wire outside 0
            // to MAX_RULES throws here.
            if (savedCount < 0 || savedCount > RuleSnapshotLimits.MAX_RULES) {
                throw new IllegalArgumentException("Invalid saved rule count");
            }
            this.requestId = requestId;
            this.status = status;
            this.savedCount = savedCount;
        }

        private static void encode(SaveRulesResultPacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.requestId);
            // Layout: request id, status ordinal, saved count; decode reads them in this order.
            buffer.m_130130_(packet.status.ordinal());
            buffer.m_130130_(packet.savedCount);
        }

        private static SaveRulesResultPacket decode(FriendlyByteBuf buffer) {
            long requestId = buffer.readLong();
            int statusOrdinal = buffer.m_130242_();
            if (statusOrdinal < 0 || statusOrdinal >= SaveStatus.values().length) {
                throw new IllegalArgumentException("Invalid rule save status");
            }
            return new SaveRulesResultPacket(requestId, SaveStatus.values()[statusOrdinal],
                    buffer.m_130242_());
        }

        private static void handle(SaveRulesResultPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> InnerVoiceRuleManager.installSaveFeedback(
                            packet.requestId,
                            packet.status.name(),
                            packet.savedCount
                    )));
            context.setPacketHandled(true);
        }
    }

    /**
     * Empty payload; encode writes nothing and decode reads nothing.
     */
    public record OpenEditorRequestPacket() {
        private static void encode(OpenEditorRequestPacket packet, FriendlyByteBuf buffer) {
        }

        private static OpenEditorRequestPacket decode(FriendlyByteBuf buffer) {
            return new OpenEditorRequestPacket();
        }

        private static void handle(OpenEditorRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            ServerPlayer player = context.getSender();
            if (player != null) {
                // The server decides authorization from the sender's m_20203_().m_6761_(2) result.
                // A reply goes out either way, provided canSend passes.
                sendOpenEditor(player, player.m_20203_().m_6761_(2));
            }
            context.setPacketHandled(true);
        }
    }

    /**
     * Sent only by sendOpenEditor, which carries the server's authorization result.
     */
    public record OpenEditorPacket(boolean authorized) {
        private static void encode(OpenEditorPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.authorized);
        }

        private static OpenEditorPacket decode(FriendlyByteBuf buffer) {
            return new OpenEditorPacket(buffer.readBoolean());
        }

        private static void handle(OpenEditorPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                Minecraft minecraft = Minecraft.m_91087_();
                // Authorized opens the manager screen. Otherwise a translated message is shown,
                // but only if f_91074_ is non-null.
                if (packet.authorized) {
                    minecraft.m_91152_(new InnerVoiceManagerScreen());
                } else if (minecraft.f_91074_ != null) {
                    minecraft.f_91074_.m_5661_(Component.m_237115_("screen.inner_voice.editor_permission_denied"), false);
                }
            }));
            context.setPacketHandled(true);
        }
    }

    /**
     * Empty payload; the server builds the reply from its loaded advancements.
     */
    public record AdvancementCatalogRequestPacket() {
        private static void encode(AdvancementCatalogRequestPacket packet, FriendlyByteBuf buffer) {
        }

        private static AdvancementCatalogRequestPacket decode(FriendlyByteBuf buffer) {
            return new AdvancementCatalogRequestPacket();
        }

        private static void handle(AdvancementCatalogRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            ServerPlayer player = context.getSender();
            // canSend is checked before the list is built, so no work is done for a player whose
            // client lacks the channel.
            if (player != null && canSend(player)) {
                // Each entry pairs the advancement id string with a title Component, or
                // Component.m_237119_() when m_138320_ is null. The list is capped at 8,192, so
                // the catalog constructor's check cannot fail here.
                List<AdvancementCatalog.Entry> entries = player.f_8924_.m_129889_().m_136028_().stream()
                        .map(advancement -> new AdvancementCatalog.Entry(advancement.m_138327_().toString(),
                                advancement.m_138320_() == null ? Component.m_237119_() : advancement.m_138320_().m_14977_()))
                        .limit(MAX_ADVANCEMENT_CATALOG_SIZE)
                        .toList();
                channel.send(PacketDistributor.PLAYER.with(() -> player), new AdvancementCatalogPacket(entries));
            }
            context.setPacketHandled(true);
        }
    }

    public record AdvancementCatalogPacket(List<AdvancementCatalog.Entry> entries) {
        public AdvancementCatalogPacket {
            // Null becomes an empty list; more than 8,192 entries throws.
            entries = entries == null ? List.of() : List.copyOf(entries);
            if (entries.size() > MAX_ADVANCEMENT_CATALOG_SIZE) {
                throw new IllegalArgumentException("Too many advancement catalog entries");
            }
        }

        private static void encode(AdvancementCatalogPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.entries.size());
            for (AdvancementCatalog.Entry entry : packet.entries) {
                // The title is flattened to a plain string with getString, so only its text is
                // sent; decode wraps it again with Component.m_237113_.
                String title = entry.title().getString();
                buffer.m_130072_(entry.id(), MAX_ADVANCEMENT_TEXT_LENGTH);
                // The title is cut to 256 characters before writing; a 300-character title keeps
                // its first 256. The id is written as is, under the same limit.
                buffer.m_130072_(title.substring(0, Math.min(title.length(), MAX_ADVANCEMENT_TEXT_LENGTH)), MAX_ADVANCEMENT_TEXT_LENGTH);
            }
        }

        private static AdvancementCatalogPacket decode(FriendlyByteBuf buffer) {
            int count = buffer.m_130242_();
            if (count < 0 || count > MAX_ADVANCEMENT_CATALOG_SIZE) {
                throw new IllegalArgumentException("Invalid advancement catalog count");
            }
            List<AdvancementCatalog.Entry> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                String id = buffer.m_130136_(MAX_ADVANCEMENT_TEXT_LENGTH);
                // Id first, then title, matching the order encode writes them.
                entries.add(new AdvancementCatalog.Entry(id, Component.m_237113_(buffer.m_130136_(MAX_ADVANCEMENT_TEXT_LENGTH))));
            }
            return new AdvancementCatalogPacket(entries);
        }

        private static void handle(AdvancementCatalogPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // On the client, AdvancementCatalog.set receives the list decoded from this packet.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> AdvancementCatalog.set(packet.entries)));
            context.setPacketHandled(true);
        }
    }
}
