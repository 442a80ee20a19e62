/*
 * Sends NBT queries for entity ids to the server, limited to at most one request per 500 ms of
 * wall-clock time, and only when the remote side reports the mod's network channel.
 */
package com.mivinor.inner_voice.client;

import com.mivinor.inner_voice.network.InnerVoiceNetwork;

import java.util.List;

import net.minecraft.client.Minecraft;

final class ClientNbtQuerySender {
    private static final long INTERVAL_MS = 500L;

    private static long lastRequestAt;

    private ClientNbtQuerySender() {
    }

    static void request(List<Integer> entityIds) {
        long now = System.currentTimeMillis();
        Minecraft minecraft = Minecraft.m_91087_();
        if (entityIds.isEmpty() || now - lastRequestAt < INTERVAL_MS) {
            return;
        }
        if (minecraft.m_91403_() == null || !InnerVoiceNetwork.isRemotePresent(minecraft.m_91403_().m_104910_())) {
            return;
        }

        // The timestamp is updated only when a request is actually sent, so empty lists or a
        // missing connection do not use up the interval.
        lastRequestAt = now;
        InnerVoiceNetwork.sendNbtQuery(entityIds);
    }
}
