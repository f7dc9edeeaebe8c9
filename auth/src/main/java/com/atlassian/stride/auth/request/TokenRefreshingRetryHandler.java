/*
 * Decides whether HttpClient should re-execute a failed request, extending an optional delegate
 * handler with token refresh. A retry happens only when the delegate is absent or agrees, the last
 * response was 401 or 403, and the context carries a ContextConfig. In that case the cached token
 * for that client id is invalidated, so the next generate call for that client obtains a new token
 * instead of the rejected one.
 */
package com.atlassian.stride.auth.request;

import com.atlassian.stride.auth.CachedTokenGenerator;
import com.atlassian.stride.config.ContextConfig;
import com.atlassian.stride.request.httpclient.ContextConfigInHttpContext;

import java.io.IOException;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;

@AllArgsConstructor(staticName = "of")
@ParametersAreNonnullByDefault
@Slf4j
public class TokenRefreshingRetryHandler implements HttpRequestRetryHandler {


    @Nonnull
    private final CachedTokenGenerator cachedTokenGenerator;
    @Nullable
    private final HttpRequestRetryHandler delegate;

    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        // With no delegate every IOException is a retry candidate; executionCount is not checked
        // here, so any limit on attempts comes only from the delegate.
        boolean retry = delegate == null || delegate.retryRequest(exception, executionCount, context);
        if (retry) {
            HttpClientContext clientContext = HttpClientContext.adapt(context);
            // no response exists when the failure happened before one was received
            if (clientContext.getResponse() != null &&
                (clientContext.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED ||
                clientContext.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN)) {
                Optional<ContextConfig> config = ContextConfigInHttpContext.adapt(context);
                if (config.isPresent()) {
                    log.debug("Retrying request from App {} to {} that got error {}",
                        config.get().clientId(), clientContext.getTargetHost().toURI(), clientContext.getResponse().getStatusLine().getStatusCode());
                    // Invalidating before returning true keeps the re-executed request from
                    // reusing the token that the server just rejected.
                    cachedTokenGenerator.invalidate(config.get().clientId());
                    return true;
                } else {
                    log.warn("Request to {} was unauthorized but there's no config to retry", clientContext.getTargetHost().toURI());
                }
            }
        }
        // Every other case is refused, including delegate refusals, failures without a response,
        // other status codes, and 401/403 responses lacking a config.
        return false;
    }
}
