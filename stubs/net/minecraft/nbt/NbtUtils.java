// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NbtUtils: NBT comparison helpers.
package net.minecraft.nbt;

public final class NbtUtils {
    private NbtUtils() {
    }

    // compareNbt: is expected contained in actual? Compounds compare as subsets; with partialLists, every
    // element of an expected list must match some element of the actual list (an empty expected list
    // only matches an empty list).
    public static boolean m_129235_(Tag expected, Tag actual, boolean partialLists) {
        if (expected == actual || expected == null) return true;
        if (actual == null || expected.getClass() != actual.getClass()) return false;
        if (expected instanceof CompoundTag wanted) {
            CompoundTag present = (CompoundTag) actual;
            for (String key : wanted.m_128431_()) {
                if (!m_129235_(wanted.m_128423_(key), present.m_128423_(key), partialLists)) return false;
            }
            return true;
        }
        if (expected instanceof ListTag wanted && partialLists) {
            ListTag present = (ListTag) actual;
            if (wanted.isEmpty()) return present.isEmpty();
            for (Tag element : wanted) {
                boolean found = false;
                for (Tag candidate : present) {
                    if (m_129235_(element, candidate, true)) {
                        found = true;
                        break;
                    }
                }
                if (!found) return false;
            }
            return true;
        }
        return expected.equals(actual);
    }
}
