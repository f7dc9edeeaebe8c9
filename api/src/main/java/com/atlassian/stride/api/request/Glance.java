/*
 * Sets the label a glance shows: key and context are set through chained setters, then updateWith
 * posts the label.
 */
package com.atlassian.stride.api.request;

import static com.atlassian.stride.api.StrideEndpoint.glance;
import static com.atlassian.stride.model.Scope.STRIDE_PARTICIPATE_IN_CONVERSATION;

import com.atlassian.stride.api.model.UpdateGlanceRequest;
import com.atlassian.stride.model.context.ConversationContext;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

@ParametersAreNonnullByDefault
@RequiredArgsConstructor(staticName = "of")
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = false)
public class Glance {
    @Nonnull
    private ApiRequestHelper apiRequest;

    private String key;
    /**
     * Not part of the path; it goes into the body together with the label.
     */
    private ConversationContext context;

    public Glance key(String key) {
        this.key = key;
        return this;
    }

    public Glance context(ConversationContext context) {
        this.context = context;
        return this;
    }

    /**
     * Sets the label that the glance with the key shows in the context's conversation.
     */
    public CompletableFuture<Void> updateWith(String label) {
        // POST with participate scope to "/glance/{key}/state", e.g. key "g" gives
        // "/glance/g/state", with body UpdateGlanceRequest(context, label). expect(204) declares
        // the success status, and the Void result carries no data.
        return apiRequest
            .build(b -> b
                .acceptJson()
                .scope(STRIDE_PARTICIPATE_IN_CONVERSATION)
                .expect(204)
                .body(UpdateGlanceRequest.of(context, label)))
            .post(apiRequest.uri(glance.update(key)));
    }
}
