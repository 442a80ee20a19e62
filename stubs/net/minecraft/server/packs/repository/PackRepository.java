// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.repository.PackRepository: the data pack folders under
// <game dir>/datapacks, all selected.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

public class PackRepository {
    private final Path directory;

    public PackRepository(Path directory) {
        this.directory = directory;
    }

    public List<Path> packs() {
        if (!Files.isDirectory(directory)) return List.of();
        try (Stream<Path> folders = Files.list(directory)) {
            // Only folders count, whereas the game also finds zip packs and its built-in vanilla
            // pack.
            return folders.filter(Files::isDirectory).sorted().toList();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public Collection<String> m_10523_() {
        return packs().stream().map(pack -> "file/" + pack.getFileName()).toList();
    }
}
