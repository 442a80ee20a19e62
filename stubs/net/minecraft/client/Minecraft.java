// Stand-in for Minecraft 1.20.1's net.minecraft.client.Minecraft: the client (player, level, screen, sound, HUD) and its
// game thread's tasks. A tick mirrors the integrated server's world into the client's level, as entity tracking does;
// a frame draws nothing but records the text of the HUD, the world and the screen.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft implements Executor {
    public static final int GUI_WIDTH = 640;
    public static final int GUI_HEIGHT = 360;
    private static final List<String> SYNCED_KEYS = List.of("Pos", "Rotation", "UUID", "CustomName", "Health", "Owner");
    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public ClientLevel level;
    public final Font f_91062_ = new Font();
    public final Options f_91066_ = new Options();
    public final File f_91069_;
    public Screen screen;
    private final SoundManager soundManager = new SoundManager(f_91066_);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<Component> chat = new CopyOnWriteArrayList<>();
    private final ForgeGui gui = new ForgeGui();
    private Map<String, IGuiOverlay> overlays = Map.of();
    private ClientPacketListener connection;
    private IntegratedServer server;
    private ServerPlayer serverPlayer;
    private volatile Frame lastFrame = new Frame(List.of(), List.of(), List.of());

    public Minecraft(File gameDirectory) {
        f_91069_ = gameDirectory;
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public static Minecraft getInstance() {
        return m_91087_();
    }

    /** Opens a screen (null closes it): the old one is removed, the new one initialised at the GUI size. */
    public void m_91152_(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null && old != next) old.removed();
        if (next != null) next.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    public void setScreen(Screen next) {
        m_91152_(next);
    }

    public ClientPacketListener m_91403_() {
        return connection;
    }

    public ClientPacketListener getConnection() {
        return m_91403_();
    }

    /** A single-player game is paused while a pausing screen is open. */
    public boolean m_91104_() {
        return server != null && screen != null && screen.isPauseScreen();
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public IntegratedServer m_91092_() {
        return server;
    }

    public void setOverlays(Map<String, IGuiOverlay> overlays) {
        this.overlays = Map.copyOf(overlays);
    }

    public List<Component> chat() {
        return List.copyOf(chat);
    }

    public void addChat(Component message) {
        chat.add(message);
    }

    /** This client's player as the integrated server sees it. */
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** Joins the integrated server: a linked pair of connections, the client's level and player. */
    public void joinServer(IntegratedServer integratedServer, GameProfile profile, int permissionLevel) {
        server = integratedServer;
        Connection clientEnd = new Connection(this);
        Connection serverEnd = new Connection(integratedServer);
        Connection.pair(clientEnd, serverEnd);
        level = f_91073_ = new ClientLevel(integratedServer.m_206579_());
        connection = new ClientPacketListener(clientEnd, integratedServer.m_206579_());
        connection.m_105145_().set(integratedServer.m_129889_().m_136028_());
        f_91074_ = new LocalPlayer(this, level, profile);
        serverPlayer = integratedServer.placeNewPlayer(profile, permissionLevel, serverEnd);
        f_91074_.setId(serverPlayer.m_19879_());
        f_91074_.setPos(serverPlayer.position());
        level.addFreshEntity(f_91074_);
    }

    /** Leaves the server: the mods hear of it first, then the link and the client's world are gone. */
    public void leaveServer() {
        if (connection == null) return;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        server.removePlayer(serverPlayer);
        m_91152_(null);
        f_91074_ = null;
        level = f_91073_ = null;
        connection = null;
        serverPlayer = null;
    }

    /** Queues a task for the client's game thread; it runs at the start of the next client tick. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (screen != null) screen.m_86600_();
        if (f_91074_ != null && serverPlayer != null) syncWorld();
        soundManager.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private void syncWorld() {
        f_91074_.tick();
        serverPlayer.setPos(f_91074_.position());
        serverPlayer.setRot(f_91074_.m_146908_(), f_91074_.getXRot());
        level.setDayTime(serverPlayer.m_9236_().m_46468_());
        level.setBiome(serverPlayer.m_9236_().biome());
        Set<Integer> present = new HashSet<>();
        for (Entity entity : serverPlayer.m_9236_().entities()) {
            if (entity instanceof Player) continue;
            present.add(entity.m_19879_());
            Entity copy = level.m_6815_(entity.m_19879_());
            if (copy == null) {
                copy = entity.m_6095_().m_20615_(level);
                copy.setId(entity.m_19879_());
                level.addFreshEntity(copy);
            }
            if (copy instanceof LivingEntity living && entity instanceof LivingEntity source) living.setMaxHealth(source.m_21233_());
            copy.tick();
            CompoundTag saved = entity.m_20240_(new CompoundTag());
            CompoundTag synced = new CompoundTag();
            SYNCED_KEYS.stream().filter(saved::contains).forEach(key -> synced.put(key, saved.m_128423_(key)));
            copy.m_20258_(synced);
        }
        for (Entity entity : level.entities()) {
            if (!(entity instanceof Player) && !present.contains(entity.m_19879_())) level.removeEntity(entity);
        }
    }

    /** Draws a frame: the world stage and the HUD overlays while in a world, then the open screen. */
    public Frame render(float partialTick) {
        GuiGraphics hud = new GuiGraphics();
        MultiBufferSource.BufferSource world = renderBuffers.m_110104_();
        world.clear();
        if (f_91074_ != null && level != null) {
            Camera camera = new Camera();
            camera.setup(f_91074_);
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES,
                    new PoseStack(), partialTick, camera));
            overlays.values().forEach(overlay -> overlay.render(gui, hud, partialTick, GUI_WIDTH, GUI_HEIGHT));
        }
        GuiGraphics screenGraphics = new GuiGraphics();
        if (screen != null) screen.m_88315_(screenGraphics, -1, -1, partialTick);
        lastFrame = new Frame(hud.drawn(), List.copyOf(world.drawn()), screenGraphics.drawn());
        return lastFrame;
    }

    public Frame lastFrame() {
        return lastFrame;
    }

    /** The text one frame drew: on the HUD, in the world, and on the open screen. */
    public record Frame(List<GuiGraphics.Text> hud, List<GuiGraphics.Text> world, List<GuiGraphics.Text> screen) {
    }
}
