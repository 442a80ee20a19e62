/*
 * Handles a player's request to save edited rules. After an m_6761_(2) check, it validates the
 * whole batch, writes each rule through the repository into the config rule directory and triggers
 * a reload. When the reload completes, on the server thread, every online player gets a fresh
 * snapshot. The requester gets a status with the request id and the number of rules written.
 */
package com.mivinor.inner_voice.server;

import com.mivinor.inner_voice.InnerVoiceLog;
import com.mivinor.inner_voice.api.InnerVoiceRule;
import com.mivinor.inner_voice.config.InnerVoiceRuleRepository;
import com.mivinor.inner_voice.network.InnerVoiceNetwork;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public final class ServerRuleSaveService {
    private static final Logger LOGGER = LogUtils.getLogger();

    private ServerRuleSaveService() {
    }

    public static void request(
            final ServerPlayer player,
            final long requestId,
            final List<InnerVoiceRule> incoming
    ) {
        if (!player.m_20203_().m_6761_(2)) {
            InnerVoiceNetwork.sendSaveResult(
                    player,
                    requestId,
                    InnerVoiceNetwork.SaveStatus.PERMISSION_DENIED,
                    0
            );
            return;
        }
        // Validation is all-or-nothing: a null rule, a rule with validation errors or a repeated
        // id rejects the request with SAVE_FAILED and a count of 0, before any file is written.
        // LinkedHashMap keeps the incoming order for saving.
        final Map<String, InnerVoiceRule> unique = new LinkedHashMap<>();
        for (final InnerVoiceRule rule : incoming) {
            if (rule == null || !rule.validate().isEmpty() || unique.putIfAbsent(rule.id(), rule) != null) {
                InnerVoiceNetwork.sendSaveResult(player, requestId, InnerVoiceNetwork.SaveStatus.SAVE_FAILED, 0);
                return;
            }
        }
        final InnerVoiceRuleRepository repository =
                new InnerVoiceRuleRepository(ServerRuleManager.configRuleDirectory());
        final List<InnerVoiceRule> saved = new ArrayList<>();
        boolean failed = false;
        // Writes are independent: an IOException on one rule is logged and the loop continues.
        // With 3 rules and one failing write, saved ends at 2.
        for (final InnerVoiceRule rule : unique.values()) {
            try {
                repository.save(rule);
                saved.add(rule);
            } catch (final IOException exception) {
                failed = true;
                InnerVoiceLog.warn(
                        LOGGER,
                        "Failed to save Inner Voice rule {}",
                        rule.id(),
                        exception
                );
            }
        }
        // If no file was written, no reload is triggered.
        if (saved.isEmpty()) {
            InnerVoiceNetwork.sendSaveResult(player, requestId, InnerVoiceNetwork.SaveStatus.SAVE_FAILED, 0);
            return;
        }
        final MinecraftServer server = player.f_8924_;
        final boolean saveFailed = failed;
        // The reload future may complete on another thread; execute moves the reply onto the
        // server thread.
        server.m_129861_(server.m_129891_().m_10523_()).whenComplete((ignored, error) -> server.execute(() -> {
            if (error != null) {
                // On reload failure no snapshot is broadcast, unlike the deletion path. The files
                // stay written, and their count is reported with RELOAD_FAILED.
                InnerVoiceLog.warn(LOGGER, "Failed to reload Inner Voice rules after save", error);
                InnerVoiceNetwork.sendSaveResult(
                        player,
                        requestId,
                        InnerVoiceNetwork.SaveStatus.RELOAD_FAILED,
                        saved.size()
                );
                return;
            }
            server.m_6846_().m_11314_()
                    .forEach(online -> InnerVoiceNetwork.sendRuleSnapshot(
                            online,
                            ServerRuleManager.snapshot()
                    ));
            // With 2 of 3 rules written, the status is PARTIAL_SUCCESS with a count of 2; with all
            // written, it is SUCCESS.
            InnerVoiceNetwork.sendSaveResult(
                    player,
                    requestId,
                    saveFailed
                            ? InnerVoiceNetwork.SaveStatus.PARTIAL_SUCCESS
                            : InnerVoiceNetwork.SaveStatus.SUCCESS,
                    saved.size()
            );
        }));
    }
}
