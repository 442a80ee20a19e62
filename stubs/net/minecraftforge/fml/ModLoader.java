// Stand-in for Forge 47's net.minecraftforge.fml.ModLoader: loads the mod as the game does at start: finds the class
// annotated @Mod with the id that META-INF/mods.toml names, constructs it, registers its @Mod.EventBusSubscriber classes,
// loads its configs, fires the mod-bus events and opens the sound engine.
package net.minecraftforge.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

public final class ModLoader {
    private ModLoader() {
    }

    public static FMLJavaModLoadingContext load(Minecraft minecraft, Path gameDirectory) {
        FMLPaths.loadAbsolutePaths(gameDirectory);
        try {
            URL modsToml = ModLoader.class.getClassLoader().getResource("META-INF/mods.toml");
            if (modsToml == null) throw new IllegalStateException("No META-INF/mods.toml on the class path");
            String modId;
            try (Reader reader = new InputStreamReader(modsToml.openStream(), StandardCharsets.UTF_8)) {
                List<Config> mods = new TomlParser().parse(reader).get("mods");
                // Only the first mods entry is read; Forge loads every mod the file lists.
                modId = mods.get(0).get("modId");
            }
            List<Class<?>> classes = scan(Path.of(modsToml.toURI()).getParent().getParent());
            Class<?> main = classes.stream()
                    .filter(type -> type.isAnnotationPresent(Mod.class) && type.getAnnotation(Mod.class).value().equals(modId))
                    .findFirst().orElseThrow(() -> new IllegalStateException("No class annotated @Mod(\"" + modId + "\")"));
            ModList.get().add(modId);
            FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(modId);
            main.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
            for (Class<?> type : classes) {
                Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                if (subscriber == null || !subscriber.modid().equals(modId)
                        || !Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) continue;
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? context.getModEventBus() : MinecraftForge.EVENT_BUS).register(type);
            }
            // Every config, SERVER ones included, loads here from the config folder at start;
            // Forge loads SERVER configs only when a world's server starts, from that world's
            // serverconfig folder.
            for (ModConfig config : context.configs()) {
                config.spec().load(gameDirectory.resolve("config").resolve(config.fileName()));
            }
            minecraft.setOverlays(context.getModEventBus().post(new RegisterGuiOverlaysEvent()).getOverlays());
            minecraft.m_91106_().start();
            return context;
        } catch (IOException | URISyntaxException | ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot load the mod", exception);
        }
    }

    private static List<Class<?>> scan(Path root) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(file -> file.toString().endsWith(".class"))
                    .map(file -> root.relativize(file).toString().replace('\\', '/').replace('/', '.').replaceAll("\\.class$", ""))
                    .filter(name -> !name.endsWith("module-info") && !name.endsWith("package-info"))
                    .map(ModLoader::load).toList();
        }
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, false, ModLoader.class.getClassLoader());
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
