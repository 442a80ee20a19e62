/*
 * Runs InnerVoiceExample's main against a game folder holding one datapack rule and its music
 * file. Commands come in through a swapped System.in and the output is captured from System.out.
 * The script spawns a wither, waits, draws a frame, runs the validate and editor commands, and
 * prints the manager screen before and after a click; every assertion reads that printed text.
 */
package com.mivinor.inner_voice.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.inner_voice.GameFixture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InnerVoiceExampleTest {
    @Test
    void theExampleShowsTheRulesTextAndAnswersCommands(@TempDir Path dir) throws Exception {
        GameFixture.datapackRule(dir, "examplepack:wither_boss", """
                {"id": "examplepack:wither_boss", "target": "minecraft:wither", "enabled": true,
                 "stages": [{"id": "phase_1", "music": ["wither_phase1.ogg"], "text": ["Something ancient stirs."]}]}""");
        GameFixture.music(dir, "audio/track.ogg", "wither_phase1.ogg");
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The finally block puts back the real System.in and System.out, so a failing run cannot
        // leave later tests reading this script or writing into the buffer.
        try {
            System.setIn(new ByteArrayInputStream("""
                    spawn minecraft:wither 0 64 8
                    wait 8
                    frame
                    /inner_voice validate
                    /inner_voice editor
                    screen
                    click 200 80
                    screen
                    quit
                    """.getBytes(StandardCharsets.UTF_8)));
            // Autoflush and UTF-8 make sure all of main's output reaches the buffer and decodes
            // the same way below.
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            InnerVoiceExample.main(new String[] {dir.toString()});
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String output = printed.toString(StandardCharsets.UTF_8);
        // Only a prefix of the stage text is matched, so this holds whether the frame shows the
        // line whole or partly revealed.
        assertTrue(output.contains("World:\n  Something ancient st"), output);
        assertTrue(output.contains("1 rules loaded, 0 problems found"), output);
        // Each line is followed by a tick: the editor is open for the next line. At 640 x 360 the manager's first
        // row spans y 74 to 96 of its list (x 102 on); a click there selects the rule.
        String manager = output.substring(output.indexOf("Screen: InnerVoiceManagerScreen \"Inner Voice Rules\" (640 x 360)"));
        // Before the click no rule is selected, so Delete is listed as inactive. The second screen
        // dump, found by searching for Screen: after the first, must show it active.
        assertTrue(manager.contains("\"Delete\" (inactive)\n  [12]"), manager);
        assertTrue(manager.contains("  Wither\n"), manager);
        assertTrue(manager.substring(manager.indexOf("Screen:", 1)).contains("\"Delete\"\n  [12]"), manager);
    }
}
