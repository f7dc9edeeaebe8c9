package com.atlassian.stride.config;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * What an app needs to call the API: its credentials, the API base URL and the token URL.
 */
@Value
@Builder
@Accessors(fluent = true)
public class ContextConfig {
    /**
     * clientId is the key of the token cache, so two configs with the same id share one token.
     */
    String clientId;
    String clientSecret;
    String apiBaseUrl;
    String tokenUrl;
}
