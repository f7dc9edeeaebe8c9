/*
 * Runs each request as a task on the given executor. The task builds an HttpClient request from
 * the RequestBuilder and stores the config and scope in a fresh per-request context for the
 * client's interceptor and retry handler. It then executes the request, checks the status and
 * decodes the body. Any IOException, including a rejected status, fails the returned future.
 */
package com.atlassian.stride.request.httpclient;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.atlassian.stride.config.ContextConfig;
import com.atlassian.stride.request.RequestBuilder;
import com.atlassian.stride.request.RequestProvider;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sends requests with Apache HttpClient: a {@code byte[]} body as it is, any other body as JSON.
 * The response is read as {@code byte[]}, nothing ({@code Void}) or JSON.
 */
@RequiredArgsConstructor(staticName = "of")
public class HttpClientRequestProvider implements RequestProvider {

    @NonNull
    private final CloseableHttpClient httpClient;
    @NonNull
    private final ObjectMapper objectMapper;

    @Override
    public <T> CompletableFuture<T> send(String method, URI uri, RequestBuilder request, Class<T> responseType,
                                         @Nullable ContextConfig config, Executor executor) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return execute(method, uri, request, responseType, config);
            } catch (IOException e) {
                // Wrapping in CompletionException keeps CompletableFuture from wrapping again, so
                // get throws an ExecutionException whose cause is the IOException itself.
                throw new CompletionException(e);
            }
        }, executor);
    }

    private <T> T execute(String method, URI uri, RequestBuilder request, Class<T> responseType,
                          @Nullable ContextConfig config) throws IOException {
        // Fully qualified because the project's own RequestBuilder is imported under the same
        // simple name.
        org.apache.http.client.methods.RequestBuilder httpRequest =
            org.apache.http.client.methods.RequestBuilder.create(method).setUri(uri);
        request.headers().forEach(httpRequest::addHeader);
        if (request.body() instanceof byte[]) {
            httpRequest.setEntity(new ByteArrayEntity((byte[]) request.body(), ContentType.APPLICATION_OCTET_STREAM));
        } else if (request.body() != null) {
            httpRequest.setEntity(new ByteArrayEntity(objectMapper.writeValueAsBytes(request.body()), ContentType.APPLICATION_JSON));
        }
        // The signing interceptor and the retry handler find the config and scope here.
        HttpClientContext context = HttpClientContext.create();
        // Without a config nothing is stored, and the request goes out unsigned.
        if (config != null) {
            ContextConfigInHttpContext.put(context, config);
        }
        if (request.scope() != null) {
            ScopeCheckingInHttpContext.put(context, request.scope());
        }
        // Try-with-resources closes the response when done, so the entity is read fully inside it.
        try (CloseableHttpResponse response = httpClient.execute(httpRequest.build(), context)) {
            int status = response.getStatusLine().getStatusCode();
            // A response with no entity, such as a 204, reads as an empty array.
            byte[] content = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            // With no expectation a 204 passes (204/100 is 2) and a 302 fails. With expect 201,
            // even a 200 fails.
            if (request.expect() == null ? status / 100 != 2 : status != request.expect()) {
                // HttpResponseException is an IOException, so it reaches the caller through send's
                // CompletionException with the status and the body as UTF-8 text.
                throw new HttpResponseException(status, new String(content, UTF_8));
            }
            if (responseType == Void.class) {
                return null;
            }
            // A JSON type cannot be decoded from an empty body, so such a response fails to parse
            // here.
            return responseType == byte[].class ? responseType.cast(content) : objectMapper.readValue(content, responseType);
        }
    }
}
