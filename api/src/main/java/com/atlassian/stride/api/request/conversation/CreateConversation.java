/*
 * Creates a conversation in a site. Chained setters gather name, privacy and topic. in(cloudId)
 * then posts them as a ConversationUpdateRequest and completes with the created Conversation.
 */
package com.atlassian.stride.api.request.conversation;

import static com.atlassian.stride.api.StrideEndpoint.conversation;
import static com.atlassian.stride.model.Scope.STRIDE_MANAGE_CONVERSATION;

import com.atlassian.stride.api.model.Conversation;
import com.atlassian.stride.api.model.ConversationUpdateRequest;
import com.atlassian.stride.api.request.ApiRequestHelper;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

@ParametersAreNonnullByDefault
@RequiredArgsConstructor(staticName = "of")
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = false)
public class CreateConversation {
    /**
     * Marked non-null, so the of factory takes it; the other fields keep their initial values
     * until set.
     */
    @Nonnull
    private ApiRequestHelper apiRequest;

    private String name;
    /**
     * Defaults to "public" unless privacy(...) replaces it; name and topic start null.
     */
    private String privacy = "public";
    private String topic;

    public CreateConversation name(String name) {
        this.name = name;
        return this;
    }

    public CreateConversation privacy(String privacy) {
        this.privacy = privacy;
        return this;
    }

    public CreateConversation topic(String topic) {
        this.topic = topic;
        return this;
    }

    /**
     * Creates the conversation in the site; completes with it.
     */
    public CompletableFuture<Conversation> in(String cloudId) {
        // POST to "/site/{cloudId}/conversation", the same path that listing uses, with manage
        // scope rather than participate; a name or topic never set goes into the body as null.
        return apiRequest
            .build(Conversation.class, b -> b
                .acceptJson()
                .scope(STRIDE_MANAGE_CONVERSATION)
                .body(ConversationUpdateRequest.builder()
                    .name(name)
                    .privacy(privacy)
                    .topic(topic)
                    .build()))
            .post(apiRequest.uri(conversation.manage.create(cloudId)));
    }
}
