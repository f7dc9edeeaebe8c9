/*
 * Fetches a token with the client-credentials grant by posting the config's id and secret to its
 * token URL through the request provider. It blocks for the result and turns any failure into
 * FailedToObtainTokenException.
 */
package com.atlassian.stride.auth;

import com.atlassian.stride.auth.exception.FailedToObtainTokenException;
import com.atlassian.stride.auth.model.RefreshTokenResponse;
import com.atlassian.stride.config.ContextConfig;
import com.atlassian.stride.request.RequestBuilder;
import com.atlassian.stride.request.RequestProvider;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Asks the config's token URL for a token by client credentials, on the calling thread.
 */
@RequiredArgsConstructor
public class DefaultTokenGenerator implements TokenGenerator {

    @NonNull
    private final RequestProvider requestProvider;

    @Override
    public RefreshTokenResponse generate(ContextConfig contextConfig) throws FailedToObtainTokenException {
        // The map is not a byte[], so the provider sends it as a JSON object.
        Map<String, String> body = new HashMap<>();
        body.put("grant_type", "client_credentials");
        body.put("client_id", contextConfig.clientId());
        body.put("client_secret", contextConfig.clientSecret());
        try {
            // The null config leaves the token request itself unsigned. Runnable::run runs the
            // send on this thread, so the future is already complete when get is called.
            return requestProvider.send("POST", URI.create(contextConfig.tokenUrl()), new RequestBuilder().acceptJson().body(body),
                RefreshTokenResponse.class, null, Runnable::run).get();
        } catch (Exception e) {
            // This also catches a missing or malformed token URL, which URI.create rejects inside
            // the try, and the ExecutionException that carries an HTTP status or JSON failure.
            throw new FailedToObtainTokenException("Could not obtain a token for " + contextConfig.clientId(), e);
        }
    }
}
