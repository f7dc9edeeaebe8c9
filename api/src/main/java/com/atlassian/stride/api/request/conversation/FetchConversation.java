/*
 * Fetches one conversation by its context with a GET that needs only participate scope.
 */
package com.atlassian.stride.api.request.conversation;

import static com.atlassian.stride.api.StrideEndpoint.conversation;
import static com.atlassian.stride.model.Scope.STRIDE_PARTICIPATE_IN_CONVERSATION;

import com.atlassian.stride.api.model.Conversation;
import com.atlassian.stride.api.request.ApiRequestHelper;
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
public class FetchConversation {
    /**
     * The only field, taken by the generated of factory.
     */
    @Nonnull
    private ApiRequestHelper apiRequest;

    public CompletableFuture<Conversation> from(ConversationContext context) {
        // E.g. cloud "s" and conversation "c" request "/site/s/conversation/c". The JSON maps onto
        // Conversation, whose asContext rebuilds a context from the returned cloudId and id.
        return apiRequest
            .build(Conversation.class, b -> b.acceptJson().scope(STRIDE_PARTICIPATE_IN_CONVERSATION))
            .get(apiRequest.uri(conversation.fetch.one(context)));
    }
}
