/*
 * Handles a player's request to delete rule files. After an m_6761_(2) check on the player's
 * source, it deletes each distinct id from the config rule directory, removes the deleted ids from
 * ServerRuleManager's in-memory map and triggers a reload. When the reload completes, on the
 * server thread, every online player receives a fresh snapshot. The requester receives a status
 * tagged with the request id and the ids actually deleted.
 */
package com.mivinor.inner_voice.server;

import com.mivinor.inner_voice.InnerVoiceLog;
import com.mivinor.inner_voice.config.InnerVoiceRuleRepository;
import com.mivinor.inner_voice.network.InnerVoiceNetwork;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public final class ServerRuleDeletionService {
    private static final Logger LOGGER = LogUtils.getLogger();

    private ServerRuleDeletionService() {
    }

    public static void request(final ServerPlayer player, final long requestId, final List<String> ruleIds) {
        if (!player.m_20203_().m_6761_(2)) {
            InnerVoiceNetwork.sendDeleteResult(player, requestId,
                    InnerVoiceNetwork.DeleteStatus.PERMISSION_DENIED, List.of());
            return;
        }
        final InnerVoiceRuleRepository repository =
                new InnerVoiceRuleRepository(ServerRuleManager.configRuleDirectory());
        final List<String> deletedIds = new ArrayList<>();
        boolean failed = false;
        // distinct keeps an id from being deleted or reported twice. A false return from delete
        // counts as not found and is skipped. An IOException marks the request failed but lets the
        // remaining ids proceed.
        for (final String ruleId : ruleIds.stream().distinct().toList()) {
            try {
                if (repository.delete(ruleId)) {
                    deletedIds.add(ruleId);
                }
            } catch (final IOException exception) {
                failed = true;
                InnerVoiceLog.warn(LOGGER, "Failed to delete Inner Voice rule {}", ruleId, exception);
            }
        }
        // If nothing was deleted, the status is DELETE_FAILED when any IOException occurred and
        // NOT_FOUND otherwise. For example, ids [a, b] that are both absent give NOT_FOUND with an
        // empty list.
        if (deletedIds.isEmpty()) {
            final InnerVoiceNetwork.DeleteStatus status = failed
                    ? InnerVoiceNetwork.DeleteStatus.DELETE_FAILED
                    : InnerVoiceNetwork.DeleteStatus.NOT_FOUND;
            InnerVoiceNetwork.sendDeleteResult(player, requestId, status, List.of());
            return;
        }
        // The ids are dropped before the reload because apply merges new rules over the previous
        // map whenever problems are found. Without this step, a reload with problems would keep
        // the deleted rules.
        ServerRuleManager.forget(deletedIds);
        final MinecraftServer server = player.f_8924_;
        // The flag is copied into an effectively final local so the lambda can read it.
        final boolean deleteFailed = failed;
        server.m_129861_(server.m_129891_().m_10523_()).whenComplete((ignored, error) -> server.execute(() -> {
            if (error != null) {
                InnerVoiceLog.warn(
                        LOGGER, "Failed to reload Inner Voice rules after deletion", error
                );
                // Even when the reload fails, clients get a snapshot that reflects the forget call
                // above.
                server.m_6846_().m_11314_()
                        .forEach(online -> InnerVoiceNetwork.sendRuleSnapshot(online, ServerRuleManager.snapshot()));
                InnerVoiceNetwork.sendDeleteResult(player, requestId,
                        InnerVoiceNetwork.DeleteStatus.RELOAD_FAILED, deletedIds);
                return;
            }
            server.m_6846_().m_11314_()
                    .forEach(online -> InnerVoiceNetwork.sendRuleSnapshot(online, ServerRuleManager.snapshot()));
            // PARTIAL_SUCCESS means at least one id was deleted while another hit an IOException.
            InnerVoiceNetwork.sendDeleteResult(
                    player,
                    requestId,
                    deleteFailed
                            ? InnerVoiceNetwork.DeleteStatus.PARTIAL_SUCCESS
                            : InnerVoiceNetwork.DeleteStatus.SUCCESS,
                    deletedIds
            );
        }));
    }
}
