/*
 * Builds and sends a POST that marks an app configuration as configured or not within one
 * conversation. Callers get an instance from of, set key and context through the chained setters,
 * and then call updateWith. updateWith wraps the context and flag into an
 * UpdateConfigurationRequest body.
 */
package com.atlassian.stride.api.request;

import static com.atlassian.stride.api.StrideEndpoint.configuration;
import static com.atlassian.stride.model.Scope.STRIDE_PARTICIPATE_IN_CONVERSATION;

import com.atlassian.stride.api.model.UpdateConfigurationRequest;
import com.atlassian.stride.model.context.ConversationContext;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

@ParametersAreNonnullByDefault
@RequiredArgsConstructor(staticName = "of")
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = false)
public class Configuration {

    @Nonnull
    private ApiRequestHelper apiRequest;

    /**
     * Goes straight into the endpoint path; unlike context, nothing checks it before the request
     * is built.
     */
    private String key;
    private ConversationContext context;

    public Configuration key(String key) {
        this.key = key;
        return this;
    }

    public Configuration context(ConversationContext context) {
        this.context = context;
        return this;
    }

    public CompletableFuture<Void> updateWith(boolean configured) {
        // Throws a NullPointerException naming context before any request is built.
        Objects.requireNonNull(context, "context");

        return apiRequest
            .build(b -> b
                .acceptJson()
                .scope(STRIDE_PARTICIPATE_IN_CONVERSATION)
                .expect(204)
                .body(UpdateConfigurationRequest.of(context, configured)))
            .post(
                apiRequest.uri(configuration.update(key))
            );
    }
}
