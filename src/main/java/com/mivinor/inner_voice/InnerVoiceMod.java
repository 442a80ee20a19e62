/*
 * Mod entry point whose constructor does all setup. It registers the built-in combat music
 * adapters and the network channel on both sides, runs the legacy config file migration only on
 * the client, and registers the CLIENT config spec last.
 */
package com.mivinor.inner_voice;

import com.mivinor.inner_voice.compat.BuiltinCombatMusicAdapters;
import com.mivinor.inner_voice.config.InnerVoiceClientConfig;
import com.mivinor.inner_voice.network.InnerVoiceNetwork;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod(InnerVoiceMod.MOD_ID)
public class InnerVoiceMod {
    public static final String MOD_ID = "inner_voice";

    public InnerVoiceMod(FMLJavaModLoadingContext context) {
        BuiltinCombatMusicAdapters.register();
        InnerVoiceNetwork.register();
        // The supplier-of-runnable form defers the client-only call, so it is never evaluated on a
        // dedicated server; the migration receives the game directory.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> InnerVoiceClientConfig.migrateLegacyFile(FMLPaths.GAMEDIR.get()));
        context.registerConfig(ModConfig.Type.CLIENT, InnerVoiceClientConfig.SPEC);
    }
}
