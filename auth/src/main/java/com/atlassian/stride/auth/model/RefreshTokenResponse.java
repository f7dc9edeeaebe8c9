/*
 * Token response mapped from snake_case JSON, so expires_in fills expiresIn, with helpers for its
 * scopes and its Authorization header.
 */
package com.atlassian.stride.auth.model;

import com.atlassian.stride.model.Scope;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * The token server's answer to a client-credentials request.
 */
@Data
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class RefreshTokenResponse {
    private String accessToken;
    private String tokenType;
    /**
     * Seconds; the cache adds this to the fetch time to get the expiry.
     */
    private long expiresIn;
    /**
     * Space-separated scope keys.
     */
    private String scope;

    public Set<Scope> parsedScopes() {
        // Keys are split on single spaces, and null gives none. Only known Scope keys count, so
        // "participate:conversation other" yields just STRIDE_PARTICIPATE_IN_CONVERSATION.
        List<String> keys = Arrays.asList(scope == null ? new String[0] : scope.split(" "));
        return Arrays.stream(Scope.values()).filter(s -> keys.contains(s.getKey())).collect(Collectors.toSet());
    }

    public String getAuthorizationHeaderValue() {
        return "Bearer " + accessToken;
    }
}
