/*
 * Hooks ServerRuleManager into datapack reloads. On each datapack sync, every player in the event
 * receives the current rule snapshot and a sorted catalog of registry entries.
 */
package com.mivinor.inner_voice.server;

import com.mivinor.inner_voice.network.InnerVoiceNetwork;

import java.util.Comparator;

import net.minecraft.core.registries.Registries;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "inner_voice")
public final class RuleSyncEvents {
    private RuleSyncEvents() {
    }

    @SubscribeEvent
    public static void addReloadListener(final AddReloadListenerEvent event) {
        // Each reload gets a new listener instance; loaded rules are kept in ServerRuleManager's
        // static fields, not in the instance.
        event.addListener(new ServerRuleManager());
    }

    @SubscribeEvent
    public static void syncRules(final OnDatapackSyncEvent event) {
        event.getPlayers().forEach(player -> {
            InnerVoiceNetwork.sendRuleSnapshot(player, ServerRuleManager.snapshot());
            // The catalog is the entries from m_6566_, converted with toString, sorted naturally
            // and capped at 8192, so with more entries the ones sorting last are dropped.
            InnerVoiceNetwork.sendStructureCatalog(player, player.m_284548_()
                    .m_9598_().m_175515_(Registries.f_256944_).m_6566_().stream()
                    .map(Object::toString).sorted(Comparator.naturalOrder())
                    .limit(8_192).toList());
        });
    }
}
