package com.atlassian.stride.auth.config;

import com.atlassian.stride.config.ContextConfig;

import java.util.Optional;

/**
 * Supplies {@link ContextConfig}s for token issuers.
 */
public interface IssuerContextConfigSupplier {

    /**
     * Returns the ContextConfig for the {@code issuer} of the token.
     *
     * @param issuer the issuer of the token.
     */
    Optional<ContextConfig> forIssuer(String issuer);
}
