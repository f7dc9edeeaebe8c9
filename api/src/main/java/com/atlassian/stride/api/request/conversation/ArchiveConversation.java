/*
 * Archives a conversation with a PUT to its archive endpoint, with a result future holding no
 * value. The only field is the request helper passed to of. Both on overloads therefore end in the
 * same context-based call.
 */
package com.atlassian.stride.api.request.conversation;

import static com.atlassian.stride.api.StrideEndpoint.conversation;
import static com.atlassian.stride.model.Scope.STRIDE_MANAGE_CONVERSATION;

import com.atlassian.stride.api.model.Conversation;
import com.atlassian.stride.api.request.ApiRequestHelper;
import com.atlassian.stride.model.context.ConversationContext;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import lombok.AllArgsConstructor;

@ParametersAreNonnullByDefault
@AllArgsConstructor(staticName = "of")
public class ArchiveConversation {
    @Nonnull
    private ApiRequestHelper apiRequest;

    public CompletableFuture<Void> on(ConversationContext context) {
        return apiRequest
            .build(b -> b
                .acceptJson()
                .scope(STRIDE_MANAGE_CONVERSATION)
                .expect(204))
                .put(
                    apiRequest.uri(conversation.manage.archive(context))
                );
    }

    /**
     * Turns the conversation into its context and delegates to the context overload, so both paths
     * hit the same endpoint.
     */
    public CompletableFuture<Void> on(Conversation conversation) {
        return on(conversation.asContext());
    }
}
