// Stand-in for the game server's API: a printf-style logger over java.util.logging.
package com.hypixel.hytale.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class HytaleLogger {
    private final Logger logger;

    private HytaleLogger(String name) {
        this.logger = Logger.getLogger(name);
    }

    public static HytaleLogger forEnclosingClass() {
        return new HytaleLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getName());
    }

    public Api at(Level level) {
        return new Api(level, null);
    }

    public final class Api {
        private final Level level;
        private final Throwable cause;

        private Api(Level level, Throwable cause) {
            this.level = level;
            this.cause = cause;
        }

        public Api withCause(Throwable cause) {
            return new Api(level, cause);
        }

        public void log(String format, Object... args) {
            logger.log(level, String.format(format, args), cause);
        }
    }
}
