// Stand-in for Minecraft 1.20.1's net.minecraft.Util: a monotonic clock and the platform (which opens no file browser here).
package net.minecraft;

import java.io.File;
import java.util.Locale;

public final class Util {
    private Util() {
    }

    /** Milliseconds from a monotonic clock. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static OS m_137581_() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return name.contains("win") ? OS.WINDOWS : name.contains("mac") ? OS.OSX : name.contains("linux") ? OS.LINUX : OS.UNKNOWN;
    }

    public enum OS {
        LINUX, WINDOWS, OSX, UNKNOWN;

        /** Would open the file in the system's browser; the stand-in opens nothing. */
        public void m_137644_(File file) {
        }
    }
}
