// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.TagParser: reads SNBT text into tags.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser {
    private static final int MAX_DEPTH = 512;
    private static final Pattern INTEGER = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT =
            Pattern.compile("[-+]?(?:[0-9]+\\.?|[0-9]*\\.[0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE_SUFFIXED =
            Pattern.compile("[-+]?(?:[0-9]+\\.?|[0-9]*\\.[0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE_PLAIN =
            Pattern.compile("[-+]?(?:[0-9]+\\.|[0-9]*\\.[0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);

    private final StringReader reader;
    private int depth;

    public TagParser(StringReader reader) {
        this.reader = reader;
    }

    // parseTag: a whole SNBT compound, nothing after it
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(new StringReader(text));
        parser.reader.skipWhitespace();
        if (!parser.reader.canRead() || parser.reader.peek() != '{') throw parser.reader.error("Expected '{'");
        CompoundTag tag = parser.readCompound();
        parser.reader.skipWhitespace();
        if (parser.reader.canRead()) throw parser.reader.error("Unexpected trailing data");
        return tag;
    }

    // readValue: any SNBT value at the cursor
    public Tag m_129371_() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw reader.error("Expected value");
        char c = reader.peek();
        if (c == '{') return readCompound();
        if (c == '[') return readListOrArray();
        return readScalar();
    }

    private void enter() throws CommandSyntaxException {
        if (++depth > MAX_DEPTH) throw reader.error("NBT nested too deeply");
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        enter();
        reader.expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            int start = reader.getCursor();
            String key = reader.readString();
            // Only a key that reads no characters fails here, so a quoted empty key such as {"":1}
            // is accepted, while Minecraft's TagParser rejects every empty key.
            if (key.isEmpty() && reader.getCursor() == start) throw reader.error("Expected key");
            reader.skipWhitespace();
            reader.expect(':');
            tag.put(key, m_129371_());
            if (!skipSeparator()) break;
            if (!reader.canRead()) throw reader.error("Expected key");
        }
        reader.skipWhitespace();
        reader.expect('}');
        depth--;
        return tag;
    }

    private boolean skipSeparator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private Tag readListOrArray() throws CommandSyntaxException {
        if (reader.canRead(3) && reader.peek(2) == ';' && "BIL".indexOf(reader.peek(1)) >= 0) {
            return readArray(reader.peek(1));
        }
        enter();
        reader.expect('[');
        reader.skipWhitespace();
        ListTag list = new ListTag();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            Tag element = m_129371_();
            if (!list.addTag(list.size(), element)) {
                reader.setCursor(start);
                throw reader.error("Can't insert " + element.getClass().getSimpleName() + " into a list of "
                        + list.get(0).getClass().getSimpleName());
            }
            if (!skipSeparator()) break;
            if (!reader.canRead()) throw reader.error("Expected value");
        }
        reader.skipWhitespace();
        reader.expect(']');
        depth--;
        return list;
    }

    private Tag readArray(char type) throws CommandSyntaxException {
        reader.setCursor(reader.getCursor() + 3);
        reader.skipWhitespace();
        Class<? extends NumericTag> elementType = type == 'B' ? ByteTag.class : type == 'I' ? IntTag.class : LongTag.class;
        List<NumericTag> values = new ArrayList<>();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            Tag element = m_129371_();
            if (element.getClass() != elementType) {
                reader.setCursor(start);
                throw reader.error("Can't insert " + element.getClass().getSimpleName() + " into a "
                        + type + " array");
            }
            values.add((NumericTag) element);
            if (!skipSeparator()) break;
            if (!reader.canRead()) throw reader.error("Expected value");
        }
        reader.skipWhitespace();
        reader.expect(']');
        int n = values.size();
        if (type == 'B') {
            byte[] data = new byte[n];
            for (int i = 0; i < n; i++) data[i] = values.get(i).getAsByte();
            return new ByteArrayTag(data);
        }
        if (type == 'I') {
            int[] data = new int[n];
            for (int i = 0; i < n; i++) data[i] = values.get(i).getAsInt();
            return new IntArrayTag(data);
        }
        long[] data = new long[n];
        for (int i = 0; i < n; i++) data[i] = values.get(i).getAsLong();
        return new LongArrayTag(data);
    }

    private Tag readScalar() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (StringReader.isQuotedStringStart(reader.peek())) return StringTag.valueOf(reader.readQuotedString());
        String text = reader.readUnquotedString();
        if (text.isEmpty()) throw reader.error("Expected value");
        return typed(text);
    }

    // Numbers that don't fit their type stay strings, as do words that aren't numbers or booleans.
    private static Tag typed(String text) {
        try {
            if (INTEGER.matcher(text).matches()) return IntTag.valueOf(Integer.parseInt(text));
            String body = text.substring(0, text.length() - 1);
            if (BYTE.matcher(text).matches()) return ByteTag.valueOf(Byte.parseByte(body));
            if (SHORT.matcher(text).matches()) return ShortTag.valueOf(Short.parseShort(body));
            if (LONG.matcher(text).matches()) return LongTag.valueOf(Long.parseLong(body));
            if (FLOAT.matcher(text).matches()) return FloatTag.valueOf(Float.parseFloat(body));
            if (DOUBLE_SUFFIXED.matcher(text).matches()) return DoubleTag.valueOf(Double.parseDouble(body));
            if (DOUBLE_PLAIN.matcher(text).matches()) return DoubleTag.valueOf(Double.parseDouble(text));
        } catch (NumberFormatException ignored) {
            // out of range: keep as text
        }
        if ("true".equalsIgnoreCase(text)) return ByteTag.valueOf(true);
        if ("false".equalsIgnoreCase(text)) return ByteTag.valueOf(false);
        return StringTag.valueOf(text);
    }
}
