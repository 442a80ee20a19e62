// Stand-in for Minecraft 1.20.1's net.minecraft.server.MinecraftServer: the world, the players, the data packs under
// <game dir>/datapacks (entity-type tags, advancements, and whatever the reload listeners read) and the game-thread tasks.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public abstract class MinecraftServer implements Executor {
    /**
     * Only these twelve biomes and the twelve structures below fill the two registries, whereas
     * the game loads both from its built-in data and data packs.
     */
    private static final List<String> BIOMES = List.of("plains", "forest", "desert", "taiga", "swamp", "jungle",
            "snowy_plains", "ocean", "deep_dark", "nether_wastes", "soul_sand_valley", "the_end");
    private static final List<String> STRUCTURES = List.of("village_plains", "pillager_outpost", "mineshaft", "stronghold",
            "fortress", "bastion_remnant", "monument", "mansion", "ancient_city", "end_city", "desert_pyramid", "trial_chambers");

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PackRepository packRepository;
    private final PlayerList playerList = new PlayerList();
    private final RegistryAccess registryAccess = RegistryAccess.of(List.of(
            registry(Registries.f_256952_, BIOMES, Biome::new), registry(Registries.f_256944_, STRUCTURES, Structure::new)));
    private final ServerLevel overworld = new ServerLevel(registryAccess);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();

    protected MinecraftServer(Path gameDirectory) {
        packRepository = new PackRepository(gameDirectory.resolve("datapacks"));
    }

    private static <T> MappedRegistry<T> registry(ResourceKey<Registry<T>> key, List<String> ids, Supplier<T> element) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        ids.forEach(id -> registry.register(ResourceLocation.m_135820_("minecraft:" + id), element.get()));
        return registry;
    }

    /** Loads the data packs, then lets the mods register their commands. */
    public void start() {
        reloadData();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
    }

    /** Reloads the data packs, sends the new data to every player, then completes. */
    public CompletableFuture<Void> m_129861_(Collection<String> selectedPacks) {
        // This ignores selectedPacks, reloads every folder at once and returns an already finished
        // future. The game's reloadResources switches to the chosen packs and completes
        // asynchronously.
        try {
            reloadData();
            MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(playerList, null));
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }
    }

    private void reloadData() {
        ResourceManager resources = ResourceManager.of(packRepository.packs());
        AddReloadListenerEvent event = MinecraftForge.EVENT_BUS.post(new AddReloadListenerEvent());
        loadEntityTypeTags(resources);
        loadAdvancements(resources);
        event.getListeners().forEach(listener -> listener.reload(resources));
    }

    private static void loadEntityTypeTags(ResourceManager resources) {
        Map<ResourceLocation, List<String>> declared = new LinkedHashMap<>();
        resources.listResources("tags/entity_types", ".json").forEach((id, path) -> {
            List<String> values = new ArrayList<>();
            for (JsonElement value : readJson(path).getAsJsonArray("values")) {
                values.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
            }
            declared.put(id, values);
        });
        Map<TagKey<EntityType<?>>, List<EntityType<?>>> bindings = new LinkedHashMap<>();
        declared.keySet().forEach(id -> bindings.put(TagKey.m_203882_(Registries.f_256939_, id),
                resolveTag(id, declared, new HashSet<>())));
        BuiltInRegistries.f_256780_.bindTags(bindings);
    }

    private static List<EntityType<?>> resolveTag(ResourceLocation id, Map<ResourceLocation, List<String>> declared,
                                                  Set<ResourceLocation> visiting) {
        List<EntityType<?>> types = new ArrayList<>();
        if (!visiting.add(id)) return types;
        for (String value : declared.getOrDefault(id, List.of())) {
            if (value.startsWith("#")) {
                types.addAll(resolveTag(ResourceLocation.m_135820_(value.substring(1)), declared, visiting));
            } else {
                // An unknown entry is silently skipped here, but the game fails to load a tag that
                // names a missing required entry.
                BuiltInRegistries.f_256780_.m_6612_(ResourceLocation.m_135820_(value)).ifPresent(types::add);
            }
        }
        return types;
    }

    private void loadAdvancements(ResourceManager resources) {
        List<Advancement> loaded = new ArrayList<>();
        resources.listResources("advancements", ".json").forEach((id, path) -> {
            JsonObject display = readJson(path).getAsJsonObject("display");
            // Only the id and display title are kept, while the game also reads criteria,
            // requirements, rewards, parent and the rest of the display.
            loaded.add(new Advancement(id, display == null ? null : new DisplayInfo(text(display.get("title")))));
        });
        advancements.set(loaded);
    }

    private static Component text(JsonElement value) {
        if (value == null) return Component.m_237119_();
        if (value.isJsonPrimitive()) return Component.m_237113_(value.getAsString());
        JsonObject object = value.getAsJsonObject();
        // A translate key loses its arguments and every other JSON text form becomes plain or
        // empty text, whereas the game parses the full text component format.
        return object.has("translate") ? Component.m_237115_(object.get("translate").getAsString())
                : Component.m_237113_(object.has("text") ? object.get("text").getAsString() : "");
    }

    private static JsonObject readJson(Path path) {
        try {
            return JsonParser.parseString(Files.readString(path)).getAsJsonObject();
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read " + path, exception);
        }
    }

    public PackRepository m_129891_() {
        return packRepository;
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public RegistryAccess m_206579_() {
        return registryAccess;
    }

    public ServerAdvancementManager m_129889_() {
        return advancements;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    /** Connects a player through the server end of a link and sends them the server's data. */
    public ServerPlayer placeNewPlayer(GameProfile profile, int permissionLevel, Connection connection) {
        ServerPlayer player = new ServerPlayer(this, overworld, profile);
        player.setPermissionLevel(permissionLevel);
        player.f_8906_ = new ServerGamePacketListenerImpl(connection);
        connection.setPlayer(player);
        overworld.addFreshEntity(player);
        playerList.add(player);
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(playerList, player));
        return player;
    }

    public void removePlayer(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerList.remove(player);
        overworld.removeEntity(player);
        player.f_8906_.f_9742_.disconnect();
    }

    /** Runs a chat command line (without its '/') as the player; failures are told to the player. */
    public void runCommand(ServerPlayer player, String line) {
        try {
            commands.execute(line, player.m_20203_());
        } catch (CommandSyntaxException exception) {
            player.sendSystemMessage(Component.m_237113_(exception.getMessage()));
        }
    }

    /**
     * This only posts the event, so no progress is stored and no rewards are given as in the game.
     */
    public void award(ServerPlayer player, Advancement advancement) {
        MinecraftForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(player, advancement));
    }

    /** Queues a task for the server's game thread; it runs at the start of the next server tick. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * Unlike a Forge server tick, this posts no server or level tick events.
     */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        for (ServerPlayer player : playerList.m_11314_()) {
            // The start and end events are posted back to back, but the game ticks the player
            // between them.
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
        overworld.entities().forEach(Entity::tick);
        overworld.setDayTime(overworld.m_46468_() + 1);
    }
}
