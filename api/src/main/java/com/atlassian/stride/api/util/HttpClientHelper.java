package com.atlassian.stride.api.util;

import com.atlassian.stride.auth.CachedTokenGenerator;
import com.atlassian.stride.auth.request.JwtSigningRequestInterceptor;
import com.atlassian.stride.auth.request.TokenRefreshingRetryHandler;
import com.atlassian.stride.request.httpclient.HttpClientRequestProvider;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Returns builders, not clients, so more settings can be added before build.
 */
public final class HttpClientHelper {

    public static HttpClientBuilder createRegularHttpClientBuilder() {
        return HttpClientBuilder.create();
    }

    /**
     * A client that signs each request that carries a config, and retries a request refused with
     * 401/403 once with a new token.
     */
    public static HttpClientBuilder createJwtSigningHttpClientBuilder(ObjectMapper objectMapper, CachedTokenGenerator cachedTokenGenerator) {
        // The signing interceptor gets its own plain client, so requests it makes don't pass
        // through these interceptors.
        return createRegularHttpClientBuilder()
            .addInterceptorLast(JwtSigningRequestInterceptor.of(cachedTokenGenerator,
                HttpClientRequestProvider.of(createRegularHttpClientBuilder().build(), objectMapper)))
            // The retry handler is only asked after an IOException, so a refusal becomes one.
            .addInterceptorLast((HttpResponseInterceptor) (response, context) -> {
                int status = response.getStatusLine().getStatusCode();
                // Any other status, 404 included, passes through this check.
                if (status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_FORBIDDEN) {
                    // HttpResponseException is an IOException. The handler's second argument,
                    // true, lets requests that were already sent, POST included, be retried; a
                    // refusal only arrives after sending.
                    throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
                }
            })
            // The delegate allows one retry, so a token that stays refused fails instead of looping.
            .setRetryHandler(TokenRefreshingRetryHandler.of(cachedTokenGenerator, new DefaultHttpRequestRetryHandler(1, true)));
    }
}
