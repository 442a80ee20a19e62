// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.StringTag: an immutable text value.
package net.minecraft.nbt;

public class StringTag implements Tag {
    private final String value;

    private StringTag(String value) {
        this.value = value;
    }

    public static StringTag valueOf(String value) {
        if (value == null) throw new NullPointerException("Null string not allowed");
        return new StringTag(value);
    }

    // Quotes with " (or ' when the text holds " but no '), escaping backslashes and the quote.
    public static String quoteAndEscape(String text) {
        // Picks ' only when the text holds " and no ', while Minecraft picks ' whenever the first
        // quote character in the text is ", even if a ' comes after it.
        char quote = text.indexOf('"') >= 0 && text.indexOf('\'') < 0 ? '\'' : '"';
        StringBuilder out = new StringBuilder().append(quote);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == quote) out.append('\\');
            out.append(c);
        }
        return out.append(quote).toString();
    }

    @Override
    public String m_7916_() {
        return value;
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public String toString() {
        return quoteAndEscape(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringTag other && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
