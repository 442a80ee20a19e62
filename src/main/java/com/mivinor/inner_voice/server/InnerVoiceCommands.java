/*
 * Registers the inner_voice command tree with editor, reload and validate subcommands when Forge
 * raises RegisterCommandsEvent. Each subcommand is gated by m_6761_(2), and editor also requires
 * m_81373_ to be a ServerPlayer. editor asks the player's client to open the rule editor. reload
 * starts an asynchronous reload and reports the outcome once it completes. validate reports the
 * rule count and the stored load problems from ServerRuleManager.
 */
package com.mivinor.inner_voice.server;

import com.mivinor.inner_voice.network.InnerVoiceNetwork;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "inner_voice")
public final class InnerVoiceCommands {
    private InnerVoiceCommands() {
    }

    @SubscribeEvent
    public static void register(final RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("inner_voice")
                .then(Commands.m_82127_("editor")
                        .requires(source -> source.m_81373_() instanceof ServerPlayer && source.m_6761_(2))
                        .executes(context -> openEditor(context.getSource())))
                .then(Commands.m_82127_("reload")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> reload(context.getSource())))
                .then(Commands.m_82127_("validate")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> validate(context.getSource()))));
    }

    /**
     * The throws clause lets a CommandSyntaxException from m_81375_ propagate to the dispatcher
     * instead of being handled here.
     */
    private static int openEditor(final CommandSourceStack source) throws CommandSyntaxException {
        InnerVoiceNetwork.sendOpenEditor(source.m_81375_(), true);
        return 1;
    }

    /**
     * Returns 1 straight away, before the reload has finished; success or failure is messaged to
     * the source later from the completion callback.
     */
    private static int reload(final CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237115_("command.inner_voice.reload.started"), false);
        source.m_81377_().m_129861_(source.m_81377_().m_129891_().m_10523_())
                .whenComplete((ignored, error) -> source.m_81377_().execute(() -> {
                    if (error == null) {
                        // The rule count is read after the reload completes, so it reflects the
                        // newly applied rules.
                        source.m_288197_(() -> Component.m_237110_(
                                "command.inner_voice.reload.success", ServerRuleManager.snapshot().size()), true);
                    } else {
                        source.m_81352_(Component.m_237110_(
                                "command.inner_voice.reload.failed", error.getMessage()));
                    }
                }));
        return 1;
    }

    private static int validate(final CommandSourceStack source) {
        final int problemCount = ServerRuleManager.problems().size();
        source.m_288197_(() -> Component.m_237110_(
                "command.inner_voice.validate.summary", ServerRuleManager.snapshot().size(), problemCount), false);
        // At most 20 problems are listed: with 35 problems the sender sees the summary plus the
        // first 20.
        ServerRuleManager.problems().stream().limit(20)
                .forEach(problem -> source.m_81352_(Component.m_237113_(problem)));
        // Command result is 1 only when there are no problems, and 0 otherwise.
        return problemCount == 0 ? 1 : 0;
    }
}
