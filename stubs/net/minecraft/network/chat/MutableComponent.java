// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.MutableComponent: a literal text or a translation key with arguments.
package net.minecraft.network.chat;

import java.util.Arrays;

import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args.clone();
    }

    /** The translation key, or null for a literal. */
    public String key() {
        return key;
    }

    /** The translation arguments as given. */
    public Object[] args() {
        return args.clone();
    }

    @Override
    public String getString() {
        if (literal != null) return literal;
        Object[] resolved = Arrays.stream(args)
                .map(arg -> arg instanceof Component component ? component.getString() : arg)
                .toArray();
        return Language.m_128107_().format(key, resolved);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent component && getString().equals(component.getString());
    }

    @Override
    public int hashCode() {
        return getString().hashCode();
    }

    @Override
    public String toString() {
        return getString();
    }
}
