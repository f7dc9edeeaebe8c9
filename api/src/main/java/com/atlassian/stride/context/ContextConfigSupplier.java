package com.atlassian.stride.context;

import com.atlassian.stride.config.ContextConfig;

/**
 * Handed in by the caller: gives the config that requests are made with.
 */
@FunctionalInterface
public interface ContextConfigSupplier {
    /**
     * May throw, as ContextPassingRunner.current does when no config is current.
     */
    ContextConfig get();
}
