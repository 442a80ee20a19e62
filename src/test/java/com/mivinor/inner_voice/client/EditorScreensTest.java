/*
 * Drives the rule manager and editor screens the way a player would, through one GameFixture
 * shared by every test. Widgets are found by label or by their index in the screen's children, and
 * list rows, which have no widget, are clicked where their text is drawn. start writes one
 * datapack rule and two rule files under config before the fixture starts, so all tests see the
 * same files and rule snapshot. Each test calls open first, then checks saved JSON files, the save
 * feedback status or the drawn text. EditorSlipsTest reuses the static helpers.
 */
package com.mivinor.inner_voice.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import static com.mivinor.inner_voice.GameFixture.rule;

import com.mivinor.inner_voice.GameFixture;
import com.mivinor.inner_voice.api.InnerVoiceRule;
import com.mivinor.inner_voice.config.InnerVoiceClientConfig;
import com.mivinor.inner_voice.config.InnerVoiceRuleCodec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 3: the editor screens' jobs, driven through their widgets as a player would. */
class EditorScreensTest {
    /**
     * Static, so JUnit creates one directory for the whole class, and the fixture started in start
     * runs over it.
     */
    @TempDir
    static Path dir;
    /**
     * One game for all tests, so the rule snapshot and the open screen carry over from test to
     * test; each test reopens the manager before it acts.
     */
    static GameFixture fixture;

    @BeforeAll
    static void start() {
        // The wither rule comes from a datapack, while the zombie and skeleton rules are files at
        // config/inner_voice/rules/<namespace>/<path>.json, the layout that later tests read back,
        // rename and rewrite.
        GameFixture.datapackRule(dir, "test:wither", rule("test:wither", "entity", "minecraft:wither", ""));
        GameFixture.write(dir.resolve("config/inner_voice/rules/test/zombie.json"), rule("test:zombie", "entity", "minecraft:zombie", ""));
        GameFixture.write(dir.resolve("config/inner_voice/rules/test/skeleton.json"), rule("test:skeleton", "entity", "minecraft:skeleton", ""));
        // Started only after the rule files exist, so the game loads all three rules when it
        // starts.
        fixture = GameFixture.start(dir);
    }

    @AfterAll
    static void stop() {
        fixture.close();
    }

    @Test
    void savingANewRuleWritesItsFileAndReportsSuccess() {
        open(fixture);
        click(fixture, "New Rule");
        click(fixture, "Biome");
        // The new rule's target goes into the first text box; the test later finds the rule by
        // this target because the editor picks the id.
        type(fixture, firstEditBox(fixture), "minecraft:desert");
        click(fixture, "Text & Effects");
        click(fixture, "+");
        type(fixture, firstEditBox(fixture), "A whisper that goes on for more than thirty-two characters.");
        click(fixture, "Save");
        // The server answers the save, so the test polls for up to 5 s until the manager screen is
        // back instead of asserting at once.
        fixture.waitFor("the editor to close after a successful save", 5_000,
                () -> fixture.minecraft().screen instanceof InnerVoiceManagerScreen);
        assertEquals("SUCCESS", InnerVoiceRuleManager.saveFeedback().status());
        // The id is split at its colon into namespace and path; for example a:b maps to
        // config/inner_voice/rules/a/b.json.
        String[] id = InnerVoiceRuleManager.snapshot().values().stream()
                .filter(rule -> rule.target().equals("minecraft:desert")).findFirst().orElseThrow().id().split(":");
        Path file = dir.resolve("config/inner_voice/rules/" + id[0] + "/" + id[1] + ".json");
        // Issue 10: a text line over 32 characters is saved whole.
        assertEquals("A whisper that goes on for more than thirty-two characters.", json(file).getAsJsonArray("stages")
                .get(0).getAsJsonObject().getAsJsonArray("text").get(0).getAsString());
    }

    @Test
    void aBatchTheServerRefusesReportsSaveFailed() {
        open(fixture);
        // No widget leads to an invalid batch (the editor checks each rule first): two rules sharing one id do.
        InnerVoiceRule wither = InnerVoiceRuleManager.snapshot().get("test:wither");
        // The same id as the loaded wither rule but a different target, so the batch holds that id
        // twice.
        InnerVoiceRule clash = InnerVoiceRuleCodec.decode(rule("test:wither", "entity", "minecraft:warden", "")).rule();
        // The editor is built over the current screen with both rules and passed to m_91152_,
        // without going through the widgets.
        fixture.minecraft().m_91152_(new InnerVoiceRuleEditorScreen(fixture.minecraft().screen, List.of(wither, clash)));
        click(fixture, "Save");
        fixture.waitFor("the refusal", 5_000, () -> shows(fixture, "Save failed"));
        assertEquals("SAVE_FAILED", InnerVoiceRuleManager.saveFeedback().status());
    }

    @Test
    void savingWithoutPermissionReportsPermissionDenied() {
        open(fixture);
        clickText(fixture, "test:wither");
        click(fixture, "Edit");
        // The level drops to 0 after the editor is already open, so Save is still there to click
        // and the refusal has to come from the server.
        fixture.run("op 0");
        click(fixture, "Save");
        fixture.waitFor("the refusal", 5_000, () -> shows(fixture, "You don't have permission to edit"));
        assertEquals("PERMISSION_DENIED", InnerVoiceRuleManager.saveFeedback().status());
    }

    @Test
    void deletingARuleRenamesItsFileAndTheManagerSaysSo() {
        open(fixture);
        clickText(fixture, "test:zombie");
        click(fixture, "Delete");
        // Delete only asks for confirmation; nothing changes until Yes is clicked on the
        // ConfirmScreen.
        assertInstanceOf(ConfirmScreen.class, fixture.minecraft().screen);
        click(fixture, "Yes");
        fixture.waitFor("the manager's report", 5_000, () -> shows(fixture, "Deleted 1 rules"));
        // The rule file is not removed outright: it is kept under the same name with a .deleted
        // suffix.
        assertFalse(Files.exists(dir.resolve("config/inner_voice/rules/test/zombie.json")));
        assertTrue(Files.exists(dir.resolve("config/inner_voice/rules/test/zombie.json.deleted")));
    }

    @Test
    void disablingARuleSavesItsFile() {
        open(fixture);
        clickText(fixture, "test:skeleton");
        click(fixture, "Disable");
        Path file = dir.resolve("config/inner_voice/rules/test/skeleton.json");
        // No Save click is involved, so the test polls the file's enabled flag for up to 5 s until
        // Disable has written it.
        fixture.waitFor("the rule saved as disabled", 5_000, () -> !json(file).get("enabled").getAsBoolean());
    }

    @Test
    void theMusicVolumeSliderStoresTheVolume() throws IOException {
        open(fixture);
        // The first slider among the manager's children is the one taken as the music volume
        // control.
        AbstractWidget slider = fixture.minecraft().screen.children().stream()
                .filter(AbstractSliderButton.class::isInstance).findFirst().orElseThrow();
        // Click three quarters along the slider's track: 150 %.
        clickAt(fixture, slider.getX() + 4 + 0.75 * (slider.getWidth() - 8), slider.getY() + 5);
        assertEquals(1.5, InnerVoiceClientConfig.musicVolume(), 1e-6);
        // Checks that the value also reached the client TOML file and not only the value in
        // memory.
        assertTrue(Files.readString(dir.resolve("config/inner_voice-client.toml")).contains("musicVolume = 1.5"));
    }

    /** Opens the manager as an operator. */
    static void open(GameFixture fixture) {
        // Both commands go in one run call, with op level 2 first so that the editor command is
        // allowed.
        fixture.run("op 2", "/inner_voice editor");
        assertInstanceOf(InnerVoiceManagerScreen.class, fixture.minecraft().screen);
    }

    /** Clicks the open screen's widget with this label. */
    static void click(GameFixture fixture, String label) {
        // Widgets are addressed by their index in children(), which is what the fixture's click
        // command takes. The first matching label wins, so for repeated labels such as + or - the
        // earliest widget is clicked.
        List<AbstractWidget> widgets = fixture.minecraft().screen.children();
        for (int i = 0; i < widgets.size(); i++) {
            if (widgets.get(i).getMessage().getString().equals(label)) {
                fixture.run("click " + i);
                return;
            }
        }
        // The fixture's screen dump goes into the failure message to show what was on screen
        // instead.
        throw new AssertionError("No widget \"" + label + "\" on " + fixture.run("screen"));
    }

    /**
     * Returns the index of the first EditBox among the open screen's children, for use with type.
     */
    static int firstEditBox(GameFixture fixture) {
        List<AbstractWidget> widgets = fixture.minecraft().screen.children();
        for (int i = 0; i < widgets.size(); i++) {
            if (widgets.get(i) instanceof EditBox) return i;
        }
        throw new AssertionError("No text box on " + fixture.run("screen"));
    }

    static void type(GameFixture fixture, int widget, String text) {
        // The widget index and the text are joined into one type command for the fixture, so the
        // text follows the index after a single space.
        fixture.run("type " + widget + " " + text);
    }

    /** Clicks where the open screen draws this text (a list row, which has no widget). */
    static void clickText(GameFixture fixture, String text) {
        // Passes a fresh GuiGraphics to m_88315_ with mouse coordinates -1, -1, then searches the
        // text pieces it recorded. Matching here is exact, unlike the prefix match in shows.
        GuiGraphics graphics = new GuiGraphics();
        fixture.minecraft().screen.m_88315_(graphics, -1, -1, 1.0f);
        GuiGraphics.Text drawn = graphics.drawn().stream().filter(piece -> piece.text().equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError("\"" + text + "\" is not shown on " + fixture.run("screen")));
        // Clicks 2 px inside the text's top-left corner, so the click lands on the row that draws
        // it.
        clickAt(fixture, drawn.x() + 2, drawn.y() + 2);
    }

    static void clickAt(GameFixture fixture, double x, double y) {
        fixture.run("click " + x + " " + y);
    }

    /** Whether the open screen draws a text starting so (long texts are clipped to the screen). */
    static boolean shows(GameFixture fixture, String text) {
        // Renders the screen the same way as clickText and checks the recorded pieces.
        GuiGraphics graphics = new GuiGraphics();
        fixture.minecraft().screen.m_88315_(graphics, -1, -1, 1.0f);
        // A prefix match, so a message that is clipped at the screen edge still counts.
        return graphics.drawn().stream().anyMatch(piece -> piece.text().startsWith(text));
    }

    /**
     * Parses the whole file as a JSON object. An IOException is rethrown as UncheckedIOException,
     * so the helper can be used inside the lambdas passed to waitFor.
     */
    static JsonObject json(Path file) {
        try {
            return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
