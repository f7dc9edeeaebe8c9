package com.atlassian.stride.api;

import com.atlassian.stride.api.util.HttpClientHelper;
import com.atlassian.stride.auth.CachedTokenGenerator;
import com.atlassian.stride.auth.DefaultCachedTokenGenerator;
import com.atlassian.stride.auth.DefaultTokenGenerator;
import com.atlassian.stride.context.ContextConfigSupplier;
import com.atlassian.stride.request.httpclient.HttpClientRequestProvider;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.beans.ConstructorProperties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.ParametersAreNonnullByDefault;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class creates an HTTP Only Client that will
 * send and receive requests via the stride api
 *
 */
@ParametersAreNonnullByDefault
@Builder
@RequiredArgsConstructor(access = AccessLevel.PACKAGE, onConstructor_ = @ConstructorProperties({"objectMapper", "executor", "scheduler", "httpClientBuilder", "cachedTokenGenerator"}))
public class StrideClientSupplier {

    private static final Logger log = LoggerFactory.getLogger(StrideClientSupplier.class);

    /**
     * The ObjectMapper used for Jackson operations
     */
    @NonNull
    protected final ObjectMapper objectMapper;

    /**
     * This should be a thread pool of fixed size
     */
    @NonNull
    protected final Executor executor;

    /**
     * This should be a thread pool of fixed size
     */
    @NonNull
    protected final ScheduledExecutorService scheduler;

    // build() is called on every withConfig call, so the builder is shared but each client gets
    // its own HTTP client.
    @NonNull
    protected final HttpClientBuilder httpClientBuilder;

    /**
     * the cached token generator
     */
    @NonNull
    protected final CachedTokenGenerator cachedTokenGenerator;

    // Each call creates a new StrideClient and HTTP client. The mapper, thread pools and token
    // generator are shared across all clients from this supplier.
    public StrideClient withConfig(ContextConfigSupplier contextConfigSupplier) {
        return StrideClient.builder()
            .objectMapper(objectMapper)
            .executor(executor)
            .scheduler(scheduler)
            .requestProvider(HttpClientRequestProvider.of(httpClientBuilder.build(), objectMapper))
            .contextConfigSupplier(contextConfigSupplier)
            .build();
    }

    // Lombok merges this class into the generated builder, so withDefaults sits beside the
    // generated setters.
    public static class StrideClientSupplierBuilder {

        /**
         * Fills the builder with a new ObjectMapper, fixed thread pools of five threads
         * and a JWT signing http client backed by a cached token generator.
         *
         * @return this builder
         */
        public StrideClientSupplierBuilder withDefaults() {
            // One mapper is shared by token fetching, the signing client and every client built
            // later.
            ObjectMapper objectMapper = new ObjectMapper();
            // Tokens are fetched through a regular, non-signing client, while the signing client
            // below depends on this generator.
            DefaultCachedTokenGenerator cachedTokenGenerator = new DefaultCachedTokenGenerator(
                new DefaultTokenGenerator(HttpClientRequestProvider.of(HttpClientHelper.createRegularHttpClientBuilder().build(), objectMapper)));
            objectMapper(objectMapper);
            // Nothing in this class shuts these pools down; their threads live until the owner
            // stops them.
            executor(Executors.newFixedThreadPool(5));
            scheduler(Executors.newScheduledThreadPool(5));
            httpClientBuilder(HttpClientHelper.createJwtSigningHttpClientBuilder(objectMapper, cachedTokenGenerator));
            // The same generator instance used by the signing client is stored, so both share one
            // token cache.
            cachedTokenGenerator(cachedTokenGenerator);
            return this;
        }

    }

}
