/*
 * Drives a game session from text lines. The constructor loads mods, starts the integrated server
 * and joins it as one player. main reads standard input on a separate thread into a queue that the
 * game thread drains between real-time ticks. Each tick runs the server, then the client, then a
 * frame, and passes new chat lines to the output consumer. run sends a line either to the server
 * as a slash command or to a switch of test actions (entities, world state, sounds, screens,
 * input), and reports results and errors through that same consumer.
 */
package com.mivinor.inner_voice.example;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import net.minecraft.advancements.Advancement;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModLoader;

/**
 * Does the game's part for Inner Voice on the stand-in in stubs/: loads the mod, starts the integrated server on the
 * data packs under {@code <game folder>/datapacks}, logs one player in and runs client and server at 20 ticks a second,
 * drawing a frame each tick. Lines read from standard input run on the game thread between ticks; see the README.
 */
public final class InnerVoiceExample {
    /**
     * Length of one tick at 20 ticks a second; tickInRealTime sleeps away whatever part of it the
     * tick did not use.
     */
    private static final long TICK_MS = 50L;
    /**
     * Named keys and their key codes; in run, any other key word falls back to a single
     * character's uppercase code or to a raw number.
     */
    private static final Map<String, Integer> KEYS = Map.of("escape", 256, "enter", 257, "tab", 258, "backspace", 259,
            "delete", 261, "right", 262, "left", 263, "down", 264, "up", 265, "home", 268);

    /**
     * Receives every output line: chat, listings and error messages; main passes
     * System.out::println.
     */
    private final Consumer<String> out;
    private final Minecraft minecraft;
    private final IntegratedServer server;
    private final GameProfile profile = new GameProfile("Dev");
    /**
     * Kept so that join logs the player back in with the level last set by the op command; it
     * starts at 4.
     */
    private int permissionLevel = 4;
    /**
     * Count of chat entries already passed to out, so each tick forwards only entries from this
     * index on.
     */
    private int chatShown;

    /**
     * The path is made absolute and normalized first so the client, mod loader and server all get
     * the same directory; mods load before the server starts, and the player joins the started
     * server and is placed at 0, 64, 0.
     */
    public InnerVoiceExample(Path gameDirectory, Consumer<String> out) {
        this.out = out;
        Path directory = gameDirectory.toAbsolutePath().normalize();
        minecraft = new Minecraft(directory.toFile());
        ModLoader.load(minecraft, directory);
        server = new IntegratedServer(directory);
        server.start();
        minecraft.joinServer(server, profile, permissionLevel);
        minecraft.f_91074_.setPos(new Vec3(0.0, 64.0, 0.0));
    }

    public static void main(String[] args) throws IOException {
        // With no argument the game folder is "run", relative to the working directory.
        InnerVoiceExample game = new InnerVoiceExample(Path.of(args.length > 0 ? args[0] : "run"), System.out::println);
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        // Standard input is read on its own thread so a blocking readLine never stalls ticking;
        // lines reach the game thread through the thread-safe queue.
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) input.add(line);
            } catch (IOException ignored) {
                // Standard input closed.
            }
            // End of input or a read error queues quit, so the main loop stops after the last line
            // instead of ticking forever.
            input.add("quit");
        }, "Example input");
        // A daemon thread, so a reader still blocked on input does not keep the JVM alive after
        // main returns.
        reader.setDaemon(true);
        reader.start();
        // Each pass runs at most one queued line and then one real-time tick; when run returns
        // false for quit, the && skips the tick and the loop ends.
        for (boolean running = true; running; ) {
            // poll does not block, so with no line waiting the loop just ticks.
            String line = input.poll();
            running = line == null ? game.tickInRealTime() : game.run(line.trim()) && game.tickInRealTime();
        }
        game.close();
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public IntegratedServer server() {
        return server;
    }

    /** One game tick: server, client (handling what the server sent), then a frame; new chat lines are printed. */
    public void tick() {
        server.tick();
        minecraft.tick();
        minecraft.render(1.0f);
        List<Component> chat = minecraft.chat();
        // Forwards chat entries from the last forwarded index to the current end and advances
        // chatShown, so each line is printed once.
        for (; chatShown < chat.size(); chatShown++) out.accept(chat.get(chatShown).getString());
    }

    /**
     * Always returns true so it can sit inside the main loop's condition.
     */
    private boolean tickInRealTime() {
        long start = System.currentTimeMillis();
        tick();
        // Sleeps for what is left of the 50 ms. A 12 ms tick sleeps 38 ms. A tick over 50 ms gives
        // a negative value and sleep returns at once, so slow ticks are not made up.
        sleep(TICK_MS - (System.currentTimeMillis() - start));
        return true;
    }

    public void waitSeconds(double seconds) {
        // Keeps ticking at real-time pace until the wall clock passes the end, so wait 1.5 runs
        // about 30 ticks; queued input is not read until this returns.
        long end = System.currentTimeMillis() + (long) (seconds * 1000.0);
        while (System.currentTimeMillis() < end) tickInRealTime();
    }

    public void close() {
        minecraft.m_91106_().destroy();
    }

    /** Runs one input line; false once the game should quit. */
    public boolean run(String line) {
        // Blank lines do nothing; main passes lines already trimmed.
        if (line.isEmpty()) return true;
        if (line.startsWith("/")) {
            // Slash lines go to the server without the slash, wrapped in a task for
            // server.execute; the lambda looks the server player up only when it runs.
            server.execute(() -> server.runCommand(minecraft.serverPlayer(), line.substring(1)));
            return true;
        }
        // Words are split on any run of whitespace; a missing argument throws
        // ArrayIndexOutOfBoundsException, which the RuntimeException catch reports as an error.
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "quit" -> {
                    return false;
                }
                // Ticks in real time inside this call, so lines queued meanwhile wait until it
                // returns.
                case "wait" -> waitSeconds(Double.parseDouble(words[1]));
                case "op" -> {
                    // Stored first so a later join reuses this level.
                    permissionLevel = Integer.parseInt(words[1]);
                    minecraft.serverPlayer().setPermissionLevel(permissionLevel);
                }
                case "spawn" -> spawn(words);
                case "data" -> {
                    Entity entity = entity(words[1]);
                    // The tag text is the third part of a split limited to 3, so it keeps its
                    // inner spaces; it is parsed by TagParser and combined with a tag taken from
                    // the entity before being applied back.
                    entity.m_20258_(entity.m_20240_(new CompoundTag()).m_128391_(TagParser.m_129359_(line.split("\\s+", 3)[2])));
                }
                // A non-living entity makes the cast throw ClassCastException, reported as an
                // error.
                case "hurt" -> ((LivingEntity) entity(words[1])).hurt(Float.parseFloat(words[2]));
                case "kill" -> entity(words[1]).discard();
                case "tp" -> minecraft.f_91074_.setPos(new Vec3(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                        Double.parseDouble(words[3])));
                // known throws, naming the registry, when the id is absent; this happens before
                // setBiome is called.
                case "biome" -> world().setBiome(known(Registries.f_256952_.location(), words[1],
                        world().m_9598_().m_175515_(Registries.f_256952_).m_7804_(id(words[1]))));
                case "time" -> world().setDayTime(Long.parseLong(words[1]));
                case "structure" -> structure(words[1]);
                case "advancement" -> {
                    Advancement advancement = server.m_129889_().m_136041_(id(words[1]));
                    // A null lookup becomes an error message instead of reaching award.
                    if (advancement == null) throw new IllegalArgumentException("Unknown advancement " + words[1]);
                    server.award(minecraft.serverPlayer(), advancement);
                }
                // The category word is matched by source, which also accepts the form without a
                // trailing s.
                case "sound" -> minecraft.m_91106_().m_120367_(new SimpleSoundInstance(id(words[1]), source(words[2]), 1.0f, 1.0f, false));
                case "sounds" -> {
                    for (SoundInstance sound : minecraft.m_91106_().playing()) {
                        // Prints each playing sound as id, lowercase category and volume to two
                        // decimals; Locale.ROOT keeps the decimal point independent of the system
                        // locale.
                        out.accept(sound.m_7904_() + " " + sound.m_8070_().name().toLowerCase(Locale.ROOT)
                                + " volume " + String.format(Locale.ROOT, "%.2f", sound.m_7769_()));
                    }
                }
                case "frame" -> {
                    out.accept("HUD:");
                    // Both the HUD and world text of the last frame go through lines, so text
                    // drawn piece by piece reads as whole lines and repeated passes are listed
                    // once.
                    lines(minecraft.lastFrame().hud()).forEach(text -> out.accept("  " + text));
                    out.accept("World:");
                    lines(minecraft.lastFrame().world()).forEach(text -> out.accept("  " + text));
                }
                case "screen" -> printScreen();
                case "click" -> {
                    // Two numbers click a screen position; one number clicks the widget with that
                    // index as listed by screen.
                    if (words.length > 2) click(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                    else click(widget(words[1]));
                }
                case "type" -> {
                    click(widget(words[1]));
                    // A split limited to 3 keeps the typed text's inner spaces; with no text, the
                    // widget is only clicked.
                    String text = line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "";
                    // Each char is sent on its own with 0 as the second argument, after the widget
                    // has been clicked.
                    for (char c : text.toCharArray()) screen().charTyped(c, 0);
                }
                case "key" -> {
                    String name = words[1].toLowerCase(Locale.ROOT);
                    // Named keys are checked first, then a single character as its uppercase code
                    // (a gives 65), and otherwise the word is parsed as a number (key 290 sends
                    // 290).
                    int code = KEYS.containsKey(name) ? KEYS.get(name)
                            : name.length() == 1 ? Character.toUpperCase(name.charAt(0)) : Integer.parseInt(name);
                    screen().m_7933_(code, 0, 0);
                }
                case "scroll" -> {
                    AbstractWidget widget = widget(words[1]);
                    // Scrolls at the widget's horizontal centre, 5 pixels below its top, by the
                    // given amount.
                    screen().m_6050_(widget.getX() + widget.getWidth() / 2.0, widget.getY() + 5, Double.parseDouble(words[2]));
                }
                // Sends code 256, the same code as the escape entry in KEYS.
                case "close" -> screen().m_7933_(256, 0, 0);
                case "leave" -> minecraft.leaveServer();
                case "join" -> {
                    minecraft.joinServer(server, profile, permissionLevel);
                    // Rejoining places the player at 0, 64, 0, as the constructor does.
                    minecraft.f_91074_.setPos(new Vec3(0.0, 64.0, 0.0));
                }
                default -> out.accept("Unknown command: " + words[0]);
            }
        } catch (CommandSyntaxException | RuntimeException exception) {
            out.accept("Error: " + exception.getMessage());
        }
        return true;
    }

    private ServerLevel world() {
        return server.overworld();
    }

    /**
     * Expects a type id, then x y z, then optionally health and max health; max health is applied
     * before health.
     */
    private void spawn(String[] words) {
        EntityType<?> type = BuiltInRegistries.f_256780_.m_6612_(id(words[1]))
                .orElseThrow(() -> new IllegalArgumentException("Unknown entity type " + words[1]));
        Entity entity = type.m_20615_(world());
        // A null entity is reported as an error instead of being added to the world.
        if (entity == null) throw new IllegalArgumentException("Cannot spawn " + words[1]);
        entity.setPos(new Vec3(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])));
        if (entity instanceof LivingEntity living && words.length > 5) {
            if (words.length > 6) living.setMaxHealth(Float.parseFloat(words[6]));
            living.setHealth(Float.parseFloat(words[5]));
        }
        entity.tick();
        world().addFreshEntity(entity);
        // Prints the numeric id that data, hurt and kill accept.
        out.accept("Spawned " + words[1] + " with id " + entity.m_19879_());
    }

    private Entity entity(String id) {
        // Ids are the numbers printed by spawn; a non-number throws NumberFormatException, which
        // run reports.
        Entity entity = world().m_6815_(Integer.parseInt(id));
        if (entity == null) throw new IllegalArgumentException("No entity with id " + id);
        return entity;
    }

    private void structure(String id) {
        // Whatever was placed before is cleared first, so structure none only removes it and any
        // other id replaces it.
        world().m_215010_().clear();
        if (id.equals("none")) return;
        ResourceLocation location = known(Registries.f_256944_.location(), id,
                world().m_9598_().m_175515_(Registries.f_256944_).m_7804_(id(id)));
        Structure structure = world().m_9598_().m_175515_(Registries.f_256944_).m_7745_(location);
        Vec3 at = minecraft.f_91074_.position();
        // The box spans 32 blocks either way on the first and third position components, and from
        // 16 below to 32 above on the second, after truncating toward zero; components 10.7, 64.0,
        // -3.5 give -22..42, 48..96 and -35..29.
        world().m_215010_().place(new StructureStart(structure, new BoundingBox((int) at.f_82479_ - 32, (int) at.f_82480_ - 16,
                (int) at.f_82481_ - 32, (int) at.f_82479_ + 32, (int) at.f_82480_ + 32, (int) at.f_82481_ + 32)));
    }

    /**
     * Turns a registry check that the caller has already computed into an error naming the
     * registry's path, then parses the id.
     */
    private static ResourceLocation known(ResourceLocation registry, String id, boolean known) {
        if (!known) throw new IllegalArgumentException("Unknown " + registry.m_135815_() + " " + id);
        return id(id);
    }

    private static ResourceLocation id(String id) {
        // A malformed id yields null here and becomes an error message.
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location == null) throw new IllegalArgumentException("Invalid id " + id);
        return location;
    }

    private static SoundSource source(String category) {
        // Matches the lowercase enum name either exactly or with an s added to the input, so
        // hostile matches HOSTILE and record matches RECORDS.
        for (SoundSource source : SoundSource.values()) {
            String name = source.name().toLowerCase(Locale.ROOT);
            if (name.equals(category) || name.equals(category + "s")) return source;
        }
        throw new IllegalArgumentException("Unknown sound category " + category);
    }

    private Screen screen() {
        // Every screen action fails with this message when no screen is open.
        if (minecraft.screen == null) throw new IllegalStateException("No screen is open");
        return minecraft.screen;
    }

    private AbstractWidget widget(String number) {
        // Widget numbers are positions in children(), the same numbering that printScreen shows.
        List<AbstractWidget> widgets = screen().children();
        int index = Integer.parseInt(number);
        if (index < 0 || index >= widgets.size()) throw new IllegalArgumentException("No widget " + number);
        return widgets.get(index);
    }

    private void click(AbstractWidget widget) {
        // Clicks 5 pixels below the widget's top at its horizontal centre; x 100, width 50, y 40
        // gives 125, 45.
        click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + 5);
    }

    private void click(double x, double y) {
        // The two screen calls go in this order at the same point.
        screen().m_6375_(x, y, 0);
        screen().m_6348_(x, y, 0);
    }

    private void printScreen() {
        Screen screen = screen();
        out.accept("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\" ("
                + screen.width + " x " + screen.height + ")");
        List<AbstractWidget> widgets = screen.children();
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget widget = widgets.get(i);
            // Edit boxes show their current value; other widgets show their message.
            String label = widget instanceof EditBox box ? box.getValue() : widget.getMessage().getString();
            out.accept("  [" + i + "] " + widget.getClass().getSimpleName() + " \"" + label + "\""
                    + (widget.isActive() ? "" : " (inactive)"));
        }
        GuiGraphics graphics = new GuiGraphics();
        // Draws the screen into a fresh GuiGraphics only to collect the text it draws.
        screen.m_88315_(graphics, -1, -1, 1.0f);
        out.accept("Text:");
        graphics.drawn().forEach(text -> out.accept("  " + text.text()));
    }

    /**
     * The lines a frame shows: pieces drawn one after another in one colour (text drawn glyph by glyph, as moving text
     * is) are joined, and a line drawn again in other colours (shadow, glow) is listed once.
     */
    public List<String> lines(List<GuiGraphics.Text> drawn) {
        // Each piece joins the newest run of the same colour that ends exactly where the piece
        // starts, a run's end being its x plus m_92895_ of its text. A run "Hel" at x 10 with
        // width 15 takes a piece "l" at x 25 and becomes "Hell" at x 10.
        List<GuiGraphics.Text> runs = new ArrayList<>();
        for (GuiGraphics.Text piece : drawn) {
            int index = -1;
            for (int i = runs.size() - 1; i >= 0 && index < 0; i--) {
                GuiGraphics.Text run = runs.get(i);
                if (run.color() == piece.color() && run.x() + minecraft.f_91062_.m_92895_(run.text()) == piece.x()) index = i;
            }
            if (index < 0) runs.add(piece);
            else runs.set(index, new GuiGraphics.Text(runs.get(index).text() + piece.text(), runs.get(index).x(), piece.y(), piece.color()));
        }
        // Pieces that never joined, such as a pass in another colour, stay separate runs; after
        // stripping, blank runs are dropped and identical lines are kept once, in first-seen
        // order.
        return runs.stream().map(run -> run.text().strip()).filter(text -> !text.isEmpty()).distinct().toList();
    }

    private static void sleep(long millis) {
        // Zero or negative waits, left by ticks that overran, return without sleeping.
        if (millis <= 0) return;
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so it stays visible to later code; the next tick simply
            // starts early.
            Thread.currentThread().interrupt();
        }
    }
}
