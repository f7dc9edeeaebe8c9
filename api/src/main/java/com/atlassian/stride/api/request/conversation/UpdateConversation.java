/*
 * Sends a PATCH that changes a conversation's name, privacy and topic. Values are set one at a
 * time through chained setters, or copied together from an existing Conversation by using. on puts
 * the current name, privacy and topic into a ConversationUpdateRequest and sends it to the context
 * it is given. send does the same with the stored context instead.
 */
package com.atlassian.stride.api.request.conversation;

import static com.atlassian.stride.api.StrideEndpoint.conversation;
import static com.atlassian.stride.model.Scope.STRIDE_MANAGE_CONVERSATION;

import com.atlassian.stride.api.model.Conversation;
import com.atlassian.stride.api.model.ConversationUpdateRequest;
import com.atlassian.stride.api.request.ApiRequestHelper;
import com.atlassian.stride.model.context.ConversationContext;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

@ParametersAreNonnullByDefault
@RequiredArgsConstructor(staticName = "of")
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = false)
public class UpdateConversation {
    @Nonnull
    private ApiRequestHelper apiRequest;

    private ConversationContext context;
    private String name;
    /**
     * Starts as public, so a request that never calls privacy, makePublic or makePrivate still
     * sends public.
     */
    private String privacy = "public";
    private String topic;

    public UpdateConversation using(Conversation conversation) {
        // Overwrites all four fields together: setters called earlier are lost, while setters
        // called later adjust the copied values.
        this.name = conversation.getName();
        this.privacy = conversation.getPrivacy();
        this.topic = conversation.getTopic();
        this.context = conversation.asContext();
        return this;
    }

    public UpdateConversation context(ConversationContext context) {
        this.context = context;
        return this;
    }

    public UpdateConversation name(String name) {
        this.name = name;
        return this;
    }

    public UpdateConversation privacy(String privacy) {
        this.privacy = privacy;
        return this;
    }

    public UpdateConversation makePublic() {
        this.privacy = "public";
        return this;
    }

    public UpdateConversation makePrivate() {
        this.privacy = "private";
        return this;
    }

    public UpdateConversation topic(String topic) {
        this.topic = topic;
        return this;
    }

    /**
     * Targets the argument's context and ignores the stored field, which only send reads. Name and
     * topic go into the body builder as they are, even when they were never set.
     */
    public CompletableFuture<Void> on(ConversationContext context) {
        return apiRequest
            .build(b -> b
                .scope(STRIDE_MANAGE_CONVERSATION)
                .expect(204)
                .body(ConversationUpdateRequest.builder()
                    .name(name)
                    .privacy(privacy)
                    .topic(topic)
                    .build()))
                .patch(
                    apiRequest.uri(conversation.manage.update(context))
                );
    }

    public CompletableFuture<Void> send() {
        // A context must come first from context or using; otherwise a NullPointerException naming
        // context is thrown before anything is sent.
        Objects.requireNonNull(context, "context");
        return on(this.context);
    }
}
