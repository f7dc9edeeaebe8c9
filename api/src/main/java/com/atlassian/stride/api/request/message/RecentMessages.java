/*
 * Fetches a conversation's newest messages with a GET on the recent path, optionally capped by
 * limit; the reply has the same MessageListWithLinks shape as a history page.
 */
package com.atlassian.stride.api.request.message;

import static com.atlassian.stride.api.StrideEndpoint.message;
import static com.atlassian.stride.model.Scope.STRIDE_PARTICIPATE_IN_CONVERSATION;

import com.atlassian.stride.api.model.MessageListWithLinks;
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
public class RecentMessages {
    @Nonnull
    private ApiRequestHelper apiRequest;

    /**
     * Null unless set; a null limit is left out of the query.
     */
    private Integer limit;

    public RecentMessages limit(Integer limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Fetches the newest messages of the conversation.
     */
    public CompletableFuture<MessageListWithLinks> from(ConversationContext context) {
        // E.g. limit 2 requests ".../conversation/c/message/recent?limit=2".
        return apiRequest
            .build(MessageListWithLinks.class, b -> b.acceptJson().scope(STRIDE_PARTICIPATE_IN_CONVERSATION))
            .get(apiRequest.uriBuilder().endpoint(message.fetch.recent(context))
                .param("limit", limit)
                .build());
    }
}
