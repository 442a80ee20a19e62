// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.language.I18n: translates a key with its arguments.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public final class I18n {
    private I18n() {
    }

    public static String get(String key, Object... args) {
        return Language.m_128107_().format(key, args);
    }
}
