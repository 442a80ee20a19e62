package com.mivinor.inner_voice;

import static org.junit.jupiter.api.Assertions.fail;

import com.mivinor.inner_voice.example.InnerVoiceExample;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;

/** The example's game on a temporary game folder, for tests that go through the mod as the game joins it. */
public final class GameFixture implements AutoCloseable {
    public final Path dir;
    public final InnerVoiceExample game;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());

    private GameFixture(Path dir) {
        this.dir = dir;
        this.game = new InnerVoiceExample(dir, output::add);
        game.tick();
    }

    /** Boots the game on a folder that already holds the data packs and config files a test needs. */
    public static GameFixture start(Path dir) {
        return new GameFixture(dir);
    }

    public static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** A rule's JSON: its id, target kind and target, enabled, then the given further members (", ..."). */
    public static String rule(String id, String kind, String target, String rest) {
        return "{\"id\": \"" + id + "\", \"targetKind\": \"" + kind + "\", \"target\": \"" + target + "\", \"enabled\": true" + rest + "}";
    }

    /** Writes a rule into the data pack {@code test} of the game folder. */
    public static void datapackRule(Path dir, String id, String json) {
        // The limit of 2 splits at the first colon only, so further colons stay in the path; an id
        // with no colon has no second part and throws.
        String[] parts = id.split(":", 2);
        write(dir.resolve("datapacks/test/data/" + parts[0] + "/inner_voice/rules/" + parts[1] + ".json"), json);
    }

    /** Copies a test audio file (audio/track.ogg or audio/track.mp3) into the game's music folder. */
    public static void music(Path dir, String resource, String name) {
        // A missing resource gives a null stream, so the read fails with a NullPointerException
        // rather than an IOException.
        try (var in = GameFixture.class.getResourceAsStream("/" + resource)) {
            Path target = dir.resolve("config/inner_voice/music/" + name);
            Files.createDirectories(target.getParent());
            Files.write(target, in.readAllBytes());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public Minecraft minecraft() {
        return game.minecraft();
    }

    /** Runs example lines (see the README), then a few ticks so that packets and replies arrive. */
    public List<String> run(String... lines) {
        // Lines printed before this call are left out: only entries from this index on belong to
        // these lines.
        int from = output.size();
        for (String line : lines) game.run(line);
        ticks(4);
        // A synchronized list guards iteration only while the caller holds its lock, and copying
        // the sub-list iterates it.
        synchronized (output) {
            return List.copyOf(output.subList(from, output.size()));
        }
    }

    public void ticks(int count) {
        for (int i = 0; i < count; i++) game.tick();
    }

    /** Ticks in real time (20 a second) until the condition holds; fails after the timeout. */
    public void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        // The condition is checked before the deadline, so one that turns true on the last step
        // still passes; a failure may come one 50 ms step late.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            game.waitSeconds(0.05);
        }
    }

    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    @Override
    public void close() {
        game.close();
    }
}
