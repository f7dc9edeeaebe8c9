package com.atlassian.stride.auth;

/**
 * Token generator whose cached tokens can be cleared per client id.
 */
public interface CachedTokenGenerator extends TokenGenerator {

    /**
     * Clears any cached tokens for the {@code clientId}.
     *
     * @param clientId the id of the client to invalidate tokens for
     */
    void invalidate(String clientId);
}
