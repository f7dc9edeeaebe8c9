package com.atlassian.stride.context;

import com.atlassian.stride.config.ContextConfig;
import com.atlassian.stride.exception.ContextConfigNotAvailableException;

import java.util.concurrent.Executor;

/**
 * Runs jobs with a config made current on their thread, so {@link #current()} finds it there.
 */
public final class ContextPassingRunner {
    private static final ThreadLocal<ContextConfig> CURRENT = new ThreadLocal<>();

    /**
     * The config is fixed at wrap time; every job run through the returned executor sees it.
     */
    public static Executor wrap(Executor executor, ContextConfig config) {
        return job -> executor.execute(() -> {
            ContextConfig previous = CURRENT.get();
            CURRENT.set(config);
            try {
                job.run();
            } finally {
                // Restores the previous value, so a pooled thread doesn't keep the config and a
                // job run inline inside another keeps the outer one's.
                CURRENT.set(previous);
            }
        });
    }

    /**
     * The config current on this thread; usable as a {@link ContextConfigSupplier}.
     */
    public static ContextConfig current() {
        ContextConfig config = CURRENT.get();
        if (config == null) {
            throw new ContextConfigNotAvailableException("No context config is current on this thread");
        }
        return config;
    }
}
