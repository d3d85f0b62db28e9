/*
 * Formats log records as "@<prefix> | <message>". The prefix is the log identifier of the origin,
 * or of its nearest ILoggable ancestor in the component tree. Failing that, it is the origin's
 * simple class name, and it is empty for a null origin. Each overload funnels into the
 * Supplier-and-Throwable variant, which checks the level first.
 */
package com.branerio.httpClient.util;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;

public final class PrefixLogUtil {
    public static final String NULL = "null";

    private PrefixLogUtil() {
    }

    public static void logWithPrefix(Logger log, Level level, Supplier<String> messageSupplier, Object origin) {
        logWithPrefix(log, level, messageSupplier, null, origin);
    }

    public static void logWithPrefix(Logger log, Level level, String message, Object origin) {
        logWithPrefix(log, level, () -> message, null, origin);
    }

    public static void logWithPrefix(Logger log, Level level, String message, Throwable throwable, Object origin) {
        logWithPrefix(log, level, () -> message, throwable, origin);
    }

    public static void logWithPrefix(Logger log, Level level, Supplier<String> messageSupplier, Throwable throwable, Object origin) {
        // Returning before calling the supplier means a disabled level never builds the message
        // text.
        if (!log.isLoggable(level)) {
            return;
        }

        // An origin whose identifier is Dev1 with message timeout yields "@Dev1 | timeout"; a null
        // origin yields "@ | timeout".
        String prefixed = String.format("@%s | %s", prefix(origin), messageSupplier.get());

        if (throwable != null) {
            log.log(level, prefixed, throwable);
        } else {
            log.log(level, prefixed);
        }
    }

    private static String prefix(Object origin) {
        StringBuilder builder = new StringBuilder();

        Optional<ILoggable> loggable = findLoggable(origin);

        if (loggable.isPresent()) {
            builder.append(loggable.get().identifierForLogs());
        } else if (origin != null) {
            // For an anonymous class getSimpleName is empty, so such an origin also gets an empty
            // prefix.
            builder.append(origin.getClass().getSimpleName());
        }

        return builder.toString();
    }

    /**
     * Only the parents of an origin are searched, not the origin itself, unless the origin
     * implements ILoggable directly. A BObject that is not complex gets no loggable.
     */
    private static Optional<ILoggable> findLoggable(Object origin) {
        ILoggable loggable = null;

        if (origin instanceof ILoggable) {
           loggable = ((ILoggable) origin);
        } else if (origin instanceof BObject) {
            BObject originObj = (BObject) origin;
            if (originObj.isComplex()) {
                ILoggable parentLoggable = getParent(originObj.asComplex(), ILoggable.class);
                if (parentLoggable != null) {
                    loggable = parentLoggable;
                }
            }
        }

        return Optional.ofNullable(loggable);
    }

    /**
     * Starts at the parent, so the complex itself is never tested, and returns null when the root
     * is passed without a match.
     */
    private static <T> T getParent(BComplex complex, Class<T> parentTypeToSeek) {
        BComplex parent = complex.getParent();

        // Stops at the first matching ancestor, so the nearest ILoggable wins over any further up
        // the tree.
        while (parent != null &&
                !parentTypeToSeek.isAssignableFrom(parent.getType().getTypeClass())) {
            parent = parent.getParent();
        }

        return (T) parent;
    }

}
