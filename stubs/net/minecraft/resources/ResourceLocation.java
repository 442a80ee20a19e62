// Stand-in for Minecraft 1.20.1's net.minecraft.resources.ResourceLocation: a validated "namespace:path" id.
package net.minecraft.resources;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation m_135820_(String id) {
        // Null gives null in this stub, but the game's tryParse has no null check and throws a
        // NullPointerException.
        if (id == null) return null;
        int separator = id.indexOf(':');
        String namespace = separator >= 0 ? id.substring(0, separator) : "minecraft";
        String path = separator >= 0 ? id.substring(separator + 1) : id;
        if (namespace.isEmpty()) namespace = "minecraft";
        return validNamespace(namespace) && validPath(path) ? new ResourceLocation(namespace, path) : null;
    }

    public static ResourceLocation tryParse(String id) {
        return m_135820_(id);
    }

    public static boolean m_135830_(String id) {
        return m_135820_(id) != null;
    }

    public String m_135827_() {
        return namespace;
    }

    public String getNamespace() {
        return namespace;
    }

    public String m_135815_() {
        return path;
    }

    public String getPath() {
        return path;
    }

    private static boolean validNamespace(String value) {
        return value.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'));
    }

    private static boolean validPath(String value) {
        // An empty path is rejected, so "minecraft:" gives null, unlike the game's
        // ResourceLocation, which accepts an empty path.
        return !value.isEmpty() && value.chars().allMatch(c -> c == '/' || c == '_' || c == '-' || c == '.'
                || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'));
    }

    @Override
    public int compareTo(ResourceLocation other) {
        int byPath = path.compareTo(other.path);
        return byPath != 0 ? byPath : namespace.compareTo(other.namespace);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location && namespace.equals(location.namespace) && path.equals(location.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
