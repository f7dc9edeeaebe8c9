/*
 * Delays an asynchronous API call while carrying the caller's config onto the scheduler thread.
 * run captures the config once, wraps a scheduling executor with ContextPassingRunner, and
 * flattens the work's own future into the one it returns.
 */
package com.atlassian.stride.api.async;

import com.atlassian.stride.context.ContextConfigSupplier;
import com.atlassian.stride.context.ContextPassingRunner;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.ParametersAreNonnullByDefault;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@ParametersAreNonnullByDefault
@RequiredArgsConstructor(staticName = "of")
public class Delayed {
    @NonNull
    private final ScheduledExecutorService scheduler;
    @NonNull
    private final Duration duration;
    /**
     * Lombok's non-null check makes the of factory throw a NullPointerException for a missing
     * field.
     */
    @NonNull
    private final ContextConfigSupplier contextConfigSupplier;

    /**
     * Runs the work after the duration, with the config current now made current there too.
     *
     * @return completes with the work's result
     */
    public <T> CompletableFuture<T> run(Supplier<CompletableFuture<T>> work) {
        // Each job is scheduled once after the delay; toMillis truncates, so a duration under one
        // millisecond runs at once.
        Executor later = job -> scheduler.schedule(job, duration.toMillis(), TimeUnit.MILLISECONDS);
        // The supplier is called here on the caller's thread; only work.get() itself runs with
        // that config current, not later stages of the future it returns.
        return CompletableFuture.supplyAsync(work, ContextPassingRunner.wrap(later, contextConfigSupplier.get()))
            .thenCompose(Function.identity());
    }
}
