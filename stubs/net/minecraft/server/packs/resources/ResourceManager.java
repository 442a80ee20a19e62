// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ResourceManager: the data files of the selected
// data pack folders; a later pack's file replaces an earlier one's.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** The files under {@code data/<namespace>/<directory>/} ending with the suffix, by id {@code namespace:<path below it, without the suffix>}. */
    Map<ResourceLocation, Path> listResources(String directory, String suffix);

    static ResourceManager of(List<Path> packs) {
        return (directory, suffix) -> {
            Map<ResourceLocation, Path> found = new TreeMap<>();
            for (Path pack : packs) {
                Path data = pack.resolve("data");
                if (!Files.isDirectory(data)) continue;
                try (Stream<Path> namespaces = Files.list(data)) {
                    for (Path namespace : namespaces.filter(Files::isDirectory).toList()) {
                        Path root = namespace.resolve(directory);
                        if (!Files.isDirectory(root)) continue;
                        try (Stream<Path> files = Files.walk(root)) {
                            files.filter(file -> Files.isRegularFile(file) && file.toString().endsWith(suffix)).forEach(file -> {
                                String path = root.relativize(file).toString().replace('\\', '/');
                                path = path.substring(0, path.length() - suffix.length());
                                // Ids here drop the directory and suffix; the game's listResources
                                // keeps them, as in minecraft:advancements/story/root.json.
                                ResourceLocation id = ResourceLocation.m_135820_(namespace.getFileName() + ":" + path);
                                if (id != null) found.put(id, file);
                            });
                        }
                    }
                } catch (IOException exception) {
                    throw new UncheckedIOException(exception);
                }
            }
            return found;
        };
    }
}
