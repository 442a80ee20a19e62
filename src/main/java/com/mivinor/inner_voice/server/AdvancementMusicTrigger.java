/*
 * Listens on the Forge event bus for advancements being earned and forwards the advancement's
 * identifier, converted to a string, to the earning player's client through InnerVoiceNetwork. If
 * the entity is not a ServerPlayer, the pattern check fails and nothing is sent.
 */
package com.mivinor.inner_voice.server;

import com.mivinor.inner_voice.network.InnerVoiceNetwork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-authoritative advancement trigger.
 *
 * <p>Notifies the earning {@link ServerPlayer}'s client of the advancement id.
 */
@Mod.EventBusSubscriber(modid = "inner_voice")
public final class AdvancementMusicTrigger {
    private AdvancementMusicTrigger() {
    }

    @SubscribeEvent
    public static void onAdvancementEarned(final AdvancementEvent.AdvancementEarnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            InnerVoiceNetwork.sendAdvancementEarned(player, event.getAdvancement().m_138327_().toString());
        }
    }
}
