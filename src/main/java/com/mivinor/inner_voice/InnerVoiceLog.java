/*
 * Gates SLF4J logging behind the client config's log switch, so each call forwards to the given
 * logger only when logging is enabled. The check runs on every call, so toggling the setting takes
 * effect on the next message.
 */
package com.mivinor.inner_voice;

import com.mivinor.inner_voice.config.InnerVoiceClientConfig;

import org.slf4j.Logger;

public final class InnerVoiceLog {
    private InnerVoiceLog() {
    }

    public static void info(Logger logger, String message, Object... arguments) {
        if (enabled()) {
            logger.info(message, arguments);
        }
    }

    public static void warn(Logger logger, String message, Object... arguments) {
        if (enabled()) {
            logger.warn(message, arguments);
        }
    }

    public static void debug(Logger logger, String message, Object... arguments) {
        if (enabled()) {
            logger.debug(message, arguments);
        }
    }

    /**
     * Any RuntimeException from the config lookup yields false, so logging stays silent rather
     * than failing while the config cannot be read.
     */
    public static boolean enabled() {
        try {
            return InnerVoiceClientConfig.logsEnabled();
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
