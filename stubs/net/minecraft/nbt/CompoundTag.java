// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.CompoundTag: an insertion-ordered map of named tags.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Keeps insertion order, so m_128431_ and toString list keys in the order they were put, while
     * Minecraft's CompoundTag keeps a hash map and sorts the keys in its SNBT text.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    // getAllKeys
    public Set<String> m_128431_() {
        return tags.keySet();
    }

    // get
    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    // isEmpty
    public boolean m_128456_() {
        return tags.isEmpty();
    }

    // getBoolean: a numeric tag that is not zero
    public boolean m_128471_(String key) {
        return tags.get(key) instanceof NumericTag number && number.m_7061_() != 0.0D;
    }

    // hasUUID: an int array of length 4
    public boolean m_128403_(String key) {
        return tags.get(key) instanceof IntArrayTag array && array.size() == 4;
    }

    // merge: copies other's entries in, merging nested compounds deeply
    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> entry : other.tags.entrySet()) {
            Tag value = entry.getValue();
            if (value instanceof CompoundTag incoming && tags.get(entry.getKey()) instanceof CompoundTag existing) {
                existing.m_128391_(incoming);
            } else {
                tags.put(entry.getKey(), value.m_6426_());
            }
        }
        return this;
    }

    public Tag put(String key, Tag value) {
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    public void putFloat(String key, float value) {
        put(key, FloatTag.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        put(key, ByteTag.valueOf(value));
    }

    public void putUUID(String key, UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        put(key, new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public UUID getUUID(String key) {
        if (!m_128403_(key)) throw new IllegalArgumentException("No UUID under key " + key);
        int[] v = ((IntArrayTag) tags.get(key)).getAsIntArray();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag text ? text.m_7916_() : "";
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public Tag remove(String key) {
        return tags.remove(key);
    }

    public int size() {
        return tags.size();
    }

    static String quoteKeyIfNeeded(String key) {
        if (key.isEmpty()) return StringTag.quoteAndEscape(key);
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                    || c == '_' || c == '-' || c == '.' || c == '+')) {
                return StringTag.quoteAndEscape(key);
            }
        }
        return key;
    }

    @Override
    public String m_7916_() {
        return toString();
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            copy.tags.put(entry.getKey(), entry.getValue().m_6426_());
        }
        return copy;
    }

    @Override
    public String toString() {
        StringJoiner joiner = new StringJoiner(",", "{", "}");
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            joiner.add(quoteKeyIfNeeded(entry.getKey()) + ":" + entry.getValue());
        }
        return joiner.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }
}
