/*
 * Caches one token response per client id, with its expiry in a second map that changes together
 * with the first under the instance lock. generate reuses the stored token until that expiry and
 * otherwise fetches anew from the wrapped generator. invalidate forces that refetch.
 */
package com.atlassian.stride.auth;

import com.atlassian.stride.auth.exception.FailedToObtainTokenException;
import com.atlassian.stride.auth.model.RefreshTokenResponse;
import com.atlassian.stride.config.ContextConfig;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Keeps one token per client id and reuses it until it expires or is invalidated.
 */
@RequiredArgsConstructor
public class DefaultCachedTokenGenerator implements CachedTokenGenerator {

    @NonNull
    private final TokenGenerator tokenGenerator;
    private final Map<String, RefreshTokenResponse> tokens = new HashMap<>();
    private final Map<String, Instant> expiries = new HashMap<>();

    @Override
    public synchronized RefreshTokenResponse generate(ContextConfig contextConfig) throws FailedToObtainTokenException {
        String clientId = contextConfig.clientId();
        // The expiry is exclusive. A token with expiresIn 0 gets an expiry of about now, so the
        // next call finds now not before it and fetches again.
        if (!tokens.containsKey(clientId) || !Instant.now().isBefore(expiries.get(clientId))) {
            // A failure here propagates before either map is touched, so any older entries stay as
            // they were.
            RefreshTokenResponse token = tokenGenerator.generate(contextConfig);
            tokens.put(clientId, token);
            expiries.put(clientId, Instant.now().plusSeconds(token.getExpiresIn()));
        }
        return tokens.get(clientId);
    }

    @Override
    public synchronized void invalidate(String clientId) {
        tokens.remove(clientId);
        expiries.remove(clientId);
    }
}
