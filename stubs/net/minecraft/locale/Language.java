// Stand-in for Minecraft 1.20.1's net.minecraft.locale.Language: English texts read from the assets/<ns>/lang/en_us.json files on the class path.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

public class Language {
    private static final Language INSTANCE = load();
    private final Map<String, String> texts;

    private Language(Map<String, String> texts) {
        this.texts = texts;
    }

    public static Language m_128107_() {
        return INSTANCE;
    }

    public boolean m_6722_(String key) {
        return texts.containsKey(key);
    }

    /** The text for a key with its %s arguments filled in; the key itself when there is no text. */
    public String format(String key, Object... args) {
        String pattern = texts.get(key);
        if (pattern == null) return key;
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException ignored) {
            return pattern;
        }
    }

    private static Language load() {
        Map<String, String> texts = new HashMap<>();
        try {
            Enumeration<URL> files = Language.class.getClassLoader().getResources("assets");
            while (files.hasMoreElements()) {
                java.nio.file.Path assets = java.nio.file.Path.of(files.nextElement().toURI());
                try (var namespaces = java.nio.file.Files.list(assets)) {
                    // Reads the en_us.json of every namespace under assets on the class path,
                    // while Minecraft's default language reads only the file of the minecraft
                    // namespace.
                    for (java.nio.file.Path file : namespaces.map(ns -> ns.resolve("lang/en_us.json")).toList()) {
                        if (!java.nio.file.Files.isRegularFile(file)) continue;
                        try (Reader reader = new InputStreamReader(java.nio.file.Files.newInputStream(file), StandardCharsets.UTF_8)) {
                            JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
                            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                                texts.put(entry.getKey(), entry.getValue().getAsString());
                            }
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException | RuntimeException exception) {
            // An unreadable or malformed file makes this stub fail when the class first loads,
            // while Minecraft's default language logs the failure and goes on.
            throw new IllegalStateException("Cannot read the language files", exception);
        }
        return new Language(Map.copyOf(texts));
    }
}
