/*
 * Adds an Authorization header to outgoing HttpClient requests whose HttpContext carries a
 * ContextConfig, using a token from the CachedTokenGenerator. When the context also names a
 * required Scope, the token's parsed scopes must contain it, or the request is aborted with
 * HttpException. Requests without a ContextConfig pass through unchanged, and requests that
 * already carry an Authorization header keep it and only log a warning.
 */
package com.atlassian.stride.auth.request;

import static org.apache.http.HttpHeaders.AUTHORIZATION;

import com.atlassian.stride.auth.CachedTokenGenerator;
import com.atlassian.stride.auth.exception.FailedToObtainTokenException;
import com.atlassian.stride.auth.model.RefreshTokenResponse;
import com.atlassian.stride.config.ContextConfig;
import com.atlassian.stride.model.Scope;
import com.atlassian.stride.request.RequestProvider;
import com.atlassian.stride.request.httpclient.ContextConfigInHttpContext;
import com.atlassian.stride.request.httpclient.ScopeCheckingInHttpContext;

import java.io.IOException;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

@Slf4j
@AllArgsConstructor(staticName = "of")
public class JwtSigningRequestInterceptor implements HttpRequestInterceptor {

    @NonNull
    private final CachedTokenGenerator cachedTokenGenerator;
    @NonNull
    private final RequestProvider requestProvider;

    @Override
    public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
        Optional<ContextConfig> config = ContextConfigInHttpContext.adapt(context);
        if (config.isPresent()) {
            try {
                // An existing header is never overwritten, so a credential set by the caller takes
                // precedence over the generated token.
                if (request.getFirstHeader(AUTHORIZATION) == null) {
                    RefreshTokenResponse token = cachedTokenGenerator.generate(config.get());
                    Optional<Scope> scope = ScopeCheckingInHttpContext.adapt(context);
                    // With no scope in the context any token is accepted; if a scope is required
                    // but absent from the token's parsed scopes, the request fails instead of
                    // being sent with insufficient rights.
                    if (!scope.isPresent() || token.parsedScopes().contains(scope.get())) {
                        request.setHeader(AUTHORIZATION, token.getAuthorizationHeaderValue());
                        log.debug("Request signed for App {}", config.get().clientId());
                    } else {
                        throw new HttpException(String.format("Request requires scope %s but token only has %s", scope.get().getKey(), token.parsedScopes().toString()));
                    }
                } else {
                    log.warn("Request was already signed! Check your configuration.");
                }
            } catch (FailedToObtainTokenException ex) {
                // Token failures are rethrown as IOException, one of the two checked types process
                // may throw, so they surface as I/O errors of the request.
                throw new IOException(ex);
            }
        }
    }
}
