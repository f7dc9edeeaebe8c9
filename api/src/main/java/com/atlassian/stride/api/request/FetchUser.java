/*
 * Fetches one user of a site as raw JSON: set the id, then from(cloudId) sends a GET with
 * participate scope.
 */
package com.atlassian.stride.api.request;

import static com.atlassian.stride.api.StrideEndpoint.user;
import static com.atlassian.stride.model.Scope.STRIDE_PARTICIPATE_IN_CONVERSATION;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

@ParametersAreNonnullByDefault
@RequiredArgsConstructor(staticName = "of")
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = false)
public class FetchUser {
    /**
     * Marked non-null, so it is the field the generated of factory takes; id comes later through
     * the chained setter.
     */
    @Nonnull
    private ApiRequestHelper apiRequest;

    private String id;

    public FetchUser id(String id) {
        this.id = id;
        return this;
    }

    /**
     * Fetches the user with the id set before, as a user of the given site.
     */
    public CompletableFuture<JsonNode> from(String cloudId) {
        // E.g. id "u" and cloud "s" request "/site/s/user/u"; an unknown id fails the future.
        return apiRequest
            .build(JsonNode.class, b -> b.acceptJson().scope(STRIDE_PARTICIPATE_IN_CONVERSATION))
            .get(apiRequest.uri(user.get(cloudId, id)));
    }
}
