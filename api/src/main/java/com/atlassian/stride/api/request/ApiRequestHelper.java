/*
 * Turns a path and a request customization into an HTTP call for one config. build runs the
 * customizer on a fresh RequestBuilder and wraps it in a Request. uri or uriBuilder makes the
 * absolute URI. The Request's verb method hands both to the RequestProvider along with the shared
 * executor and config. Each request class holds one helper and goes through these steps.
 */
package com.atlassian.stride.api.request;

import com.atlassian.stride.config.ContextConfig;
import com.atlassian.stride.request.RequestBuilder;
import com.atlassian.stride.request.RequestProvider;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds the requests of one config and sends them through the provider on the executor.
 */
@ParametersAreNonnullByDefault
@RequiredArgsConstructor(staticName = "of")
public class ApiRequestHelper {
    @NonNull
    private final RequestProvider requestProvider;
    @NonNull
    private final Executor executor;
    @NonNull
    private final ContextConfig contextConfig;

    /**
     * The customizer runs now, once; the filled builder is kept, so sending the same Request twice
     * reuses its headers and body.
     */
    public <T> Request<T> build(Class<T> responseType, Consumer<RequestBuilder> customizer) {
        RequestBuilder builder = new RequestBuilder();
        customizer.accept(builder);
        return new Request<>(responseType, builder);
    }

    /**
     * Response type Void, for calls like Glance's that expect a 204.
     */
    public Request<Void> build(Consumer<RequestBuilder> customizer) {
        return build(Void.class, customizer);
    }

    public URI uri(String path) {
        return uriBuilder().endpoint(path).build();
    }

    public UriBuilder uriBuilder() {
        return new UriBuilder();
    }

    /**
     * Inner, not static, so each Request sends with the outer helper's provider, executor and
     * config.
     */
    @RequiredArgsConstructor
    public class Request<T> {
        private final Class<T> responseType;
        private final RequestBuilder builder;

        public CompletableFuture<T> get(URI uri) { return send("GET", uri); }
        public CompletableFuture<T> post(URI uri) { return send("POST", uri); }
        public CompletableFuture<T> put(URI uri) { return send("PUT", uri); }
        public CompletableFuture<T> patch(URI uri) { return send("PATCH", uri); }

        private CompletableFuture<T> send(String method, URI uri) {
            return requestProvider.send(method, uri, builder, responseType, contextConfig, executor);
        }
    }

    /**
     * An endpoint below the API base URL with query parameters; a null value leaves its parameter out.
     */
    public class UriBuilder {
        private String endpoint;
        private final List<NameValuePair> params = new ArrayList<>();

        public UriBuilder endpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        /**
         * A null value skips the parameter instead of sending an empty one; other values go
         * through toString, e.g. Integer 5 becomes "5".
         */
        public UriBuilder param(String name, @Nullable Object value) {
            if (value != null) {
                params.add(new BasicNameValuePair(name, value.toString()));
            }
            return this;
        }

        public URI build() {
            try {
                return new URIBuilder(contextConfig.apiBaseUrl() + endpoint).addParameters(params).build();
            } catch (URISyntaxException e) {
                // Rethrown unchecked, so callers building paths handle no checked exception.
                throw new IllegalArgumentException(e);
            }
        }
    }
}
