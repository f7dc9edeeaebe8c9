package com.atlassian.stride.request;

import com.atlassian.stride.config.ContextConfig;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

/**
 * Errors arrive through the future, not as thrown exceptions. Pass Runnable::run and call get() to
 * wait on the calling thread.
 */
public interface RequestProvider {

    /**
     * Sends one request on the executor. The future fails when the response status is not the
     * expected one (any 2xx when none is set); a request without config is not signed.
     */
    <T> CompletableFuture<T> send(String method, URI uri, RequestBuilder request, Class<T> responseType,
                                  @Nullable ContextConfig config, Executor executor);
}
