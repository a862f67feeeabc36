package de.cyrevo.easter.lib.sqlite.util;

import java.util.function.Supplier;

/**
 * Generic logging interface that can forward to an arbitrary logger.
 */
public interface Logger
{
    /**
     * The text is built only when an implementation calls the supplier.
     */
    void trace(Supplier<String> messageSupplier);

    void info(Supplier<String> messageSupplier);

    void warn(Supplier<String> messageSupplier);

    void error(Supplier<String> messageSupplier, Throwable throwable);
}
