// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.NbtPathArgument: parses NBT paths such as
// Inventory[{Slot:0b}].id and reads or writes the tags they select.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CollectionTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;

public class NbtPathArgument implements ArgumentType<NbtPathArgument.NbtPath> {
    // nbtPath
    public static NbtPathArgument m_99487_() {
        return new NbtPathArgument();
    }

    @Override
    public NbtPath parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        List<Node> nodes = new ArrayList<>();
        while (reader.canRead() && reader.peek() != ' ') {
            nodes.add(readNode(reader, nodes.isEmpty()));
            if (reader.canRead()) {
                char next = reader.peek();
                if (next != ' ' && next != '[' && next != '{') reader.expect('.');
            }
        }
        if (nodes.isEmpty()) throw reader.error("Expected NBT path");
        return new NbtPath(reader.getString().substring(start, reader.getCursor()), nodes);
    }

    private static Node readNode(StringReader reader, boolean first) throws CommandSyntaxException {
        char c = reader.peek();
        if (c == '{') {
            if (!first) throw reader.error("Invalid NBT path element");
            return new RootFilterNode(readFilter(reader));
        }
        if (c == '[') {
            reader.skip();
            if (!reader.canRead()) throw reader.error("Invalid NBT path element");
            Node node;
            if (reader.peek() == ']') {
                node = new AllElementsNode();
            } else if (reader.peek() == '{') {
                node = new ListFilterNode(readFilter(reader));
            } else {
                node = new IndexNode(reader.readInt());
            }
            reader.expect(']');
            return node;
        }
        String key = StringReader.isQuotedStringStart(c) ? reader.readQuotedString() : readUnquotedKey(reader);
        if (reader.canRead() && reader.peek() == '{') return new KeyFilterNode(key, readFilter(reader));
        return new KeyNode(key);
    }

    private static String readUnquotedKey(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && " \"'[]{}.".indexOf(reader.peek()) < 0) {
            reader.skip();
        }
        if (reader.getCursor() == start) throw reader.error("Invalid NBT path element");
        return reader.getString().substring(start, reader.getCursor());
    }

    private static CompoundTag readFilter(StringReader reader) throws CommandSyntaxException {
        Tag tag = new TagParser(reader).m_129371_();
        if (!(tag instanceof CompoundTag compound)) throw reader.error("Expected compound filter");
        return compound;
    }

    private static boolean matches(CompoundTag filter, Tag tag) {
        return tag instanceof CompoundTag && NbtUtils.m_129235_(filter, tag, true);
    }

    private interface Node {
        void get(Tag parent, List<Tag> out);

        // Like get, but may first create what the next node needs to continue.
        default void getOrCreate(Tag parent, Node next, List<Tag> out) {
            get(parent, out);
        }

        // Writes value (copied per slot) into parent; -1 when nothing can be set, else the number changed.
        int set(Tag parent, Tag value);

        // Empty container this node can walk into, or null when creating one would not help.
        default Tag newParent() {
            return null;
        }
    }

    private record RootFilterNode(CompoundTag filter) implements Node {
        public void get(Tag parent, List<Tag> out) {
            if (matches(filter, parent)) out.add(parent);
        }

        public int set(Tag parent, Tag value) {
            return -1;
        }

        public Tag newParent() {
            return filter.m_6426_();
        }
    }

    private record KeyNode(String key) implements Node {
        public void get(Tag parent, List<Tag> out) {
            if (parent instanceof CompoundTag compound && compound.m_128423_(key) != null) {
                out.add(compound.m_128423_(key));
            }
        }

        public void getOrCreate(Tag parent, Node next, List<Tag> out) {
            if (parent instanceof CompoundTag compound && compound.m_128423_(key) == null) {
                Tag created = next.newParent();
                if (created != null) compound.put(key, created);
            }
            get(parent, out);
        }

        public int set(Tag parent, Tag value) {
            if (!(parent instanceof CompoundTag compound)) return -1;
            Tag old = compound.put(key, value.m_6426_());
            return value.equals(old) ? 0 : 1;
        }

        public Tag newParent() {
            return new CompoundTag();
        }
    }

    private record KeyFilterNode(String key, CompoundTag filter) implements Node {
        public void get(Tag parent, List<Tag> out) {
            if (parent instanceof CompoundTag compound && matches(filter, compound.m_128423_(key))) {
                out.add(compound.m_128423_(key));
            }
        }

        public void getOrCreate(Tag parent, Node next, List<Tag> out) {
            if (parent instanceof CompoundTag compound && compound.m_128423_(key) == null) {
                compound.put(key, filter.m_6426_());
            }
            get(parent, out);
        }

        public int set(Tag parent, Tag value) {
            if (!(parent instanceof CompoundTag compound)) return -1;
            Tag old = compound.m_128423_(key);
            if (old != null && !matches(filter, old)) return -1;
            compound.put(key, value.m_6426_());
            return value.equals(old) ? 0 : 1;
        }

        public Tag newParent() {
            return new CompoundTag();
        }
    }

    /**
     * Offers no parent to create, so a missing key before an index stays missing; the real index
     * element offers an empty list.
     */
    private record IndexNode(int index) implements Node {
        private int resolve(CollectionTag<?> collection) {
            return index < 0 ? collection.size() + index : index;
        }

        public void get(Tag parent, List<Tag> out) {
            if (parent instanceof CollectionTag<?> collection) {
                int i = resolve(collection);
                if (i >= 0 && i < collection.size()) out.add(collection.get(i));
            }
        }

        public int set(Tag parent, Tag value) {
            if (!(parent instanceof CollectionTag<?> collection)) return -1;
            int i = resolve(collection);
            if (i < 0 || i >= collection.size()) return -1;
            Tag old = collection.get(i);
            if (!collection.setTag(i, value.m_6426_())) return -1;
            return old.equals(collection.get(i)) ? 0 : 1;
        }
    }

    private record AllElementsNode() implements Node {
        public void get(Tag parent, List<Tag> out) {
            if (parent instanceof CollectionTag<?> collection) out.addAll(collection);
        }

        public void getOrCreate(Tag parent, Node next, List<Tag> out) {
            if (parent instanceof ListTag list && list.isEmpty()) {
                Tag created = next.newParent();
                if (created != null) list.addTag(0, created);
            }
            get(parent, out);
        }

        public int set(Tag parent, Tag value) {
            if (!(parent instanceof CollectionTag<?> collection)) return -1;
            if (collection.isEmpty()) return collection.addTag(0, value.m_6426_()) ? 1 : -1;
            int changed = 0;
            for (int i = 0; i < collection.size(); i++) {
                Tag old = collection.get(i);
                if (!collection.setTag(i, value.m_6426_())) return changed == 0 ? -1 : changed;
                if (!old.equals(collection.get(i))) changed++;
            }
            return changed;
        }

        public Tag newParent() {
            return new ListTag();
        }
    }

    private record ListFilterNode(CompoundTag filter) implements Node {
        public void get(Tag parent, List<Tag> out) {
            if (parent instanceof ListTag list) {
                for (Tag element : list) {
                    if (matches(filter, element)) out.add(element);
                }
            }
        }

        public void getOrCreate(Tag parent, Node next, List<Tag> out) {
            int before = out.size();
            get(parent, out);
            if (out.size() == before && parent instanceof ListTag list) {
                CompoundTag created = filter.m_6426_();
                if (list.addTag(list.size(), created)) out.add(created);
            }
        }

        public int set(Tag parent, Tag value) {
            if (!(parent instanceof ListTag list)) return -1;
            int found = 0;
            int changed = 0;
            for (int i = 0; i < list.size(); i++) {
                Tag old = list.get(i);
                if (!matches(filter, old)) continue;
                found++;
                if (!list.setTag(i, value.m_6426_())) return changed == 0 ? -1 : changed;
                if (!old.equals(value)) changed++;
            }
            return found == 0 ? -1 : changed;
        }

        public Tag newParent() {
            return new ListTag();
        }
    }

    public static class NbtPath {
        private final String text;
        private final List<Node> nodes;

        NbtPath(String text, List<Node> nodes) {
            this.text = text;
            this.nodes = List.copyOf(nodes);
        }

        // get: every tag the path selects
        public List<Tag> m_99638_(Tag root) throws CommandSyntaxException {
            List<Tag> current = List.of(root);
            for (Node node : nodes) {
                List<Tag> next = new ArrayList<>();
                for (Tag tag : current) {
                    node.get(tag, next);
                }
                current = next;
            }
            if (current.isEmpty()) throw noElements();
            return current;
        }

        // set: writes value at every selected place, creating missing intermediate containers; returns the
        // number of places changed
        public int m_169535_(Tag root, Tag value) throws CommandSyntaxException {
            List<Tag> parents = List.of(root);
            for (int n = 0; n < nodes.size() - 1; n++) {
                List<Tag> next = new ArrayList<>();
                for (Tag tag : parents) {
                    nodes.get(n).getOrCreate(tag, nodes.get(n + 1), next);
                }
                parents = next;
            }
            if (parents.isEmpty()) throw noElements();
            Node last = nodes.get(nodes.size() - 1);
            boolean anySet = false;
            int changed = 0;
            for (Tag parent : parents) {
                int result = last.set(parent, value);
                if (result >= 0) {
                    anySet = true;
                    changed += result;
                }
            }
            // Throws when no place takes the value; the real set sums each place's result and
            // returns 0 here instead.
            if (!anySet) throw new CommandSyntaxException("Could not set any element matching " + text);
            return changed;
        }

        private CommandSyntaxException noElements() {
            return new CommandSyntaxException("Found no elements matching " + text);
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
