/*
 * Fetches the messages around one message in a conversation. The caller sets the message and
 * optional before/after counts with the chained fluent setters, then calls from, which sends an
 * asynchronous JSON GET.
 */
package com.atlassian.stride.api.request.message;

import com.atlassian.stride.api.StrideEndpoint;
import com.atlassian.stride.api.model.MessageListWithLinks;
import com.atlassian.stride.api.request.ApiRequestHelper;
import com.atlassian.stride.model.Scope;
import com.atlassian.stride.model.context.ConversationContext;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@ParametersAreNonnullByDefault
@RequiredArgsConstructor(staticName = "of")
@Accessors(fluent = true)
public class MessageContext {
    @Nonnull
    private ApiRequestHelper apiRequest;

    /**
     * Identifies the message whose context is fetched; it goes into the endpoint path, not the
     * query.
     */
    @Setter
    private String message;
    @Setter
    private Integer before;
    @Setter
    private Integer after;

    /**
     * The fields are read when this runs, so set them first; before and after become same-named
     * query parameters.
     */
    public CompletableFuture<MessageListWithLinks> from(ConversationContext conversationContext) {
        return apiRequest.build(MessageListWithLinks.class, b -> b
                .acceptJson()
                .scope(Scope.STRIDE_PARTICIPATE_IN_CONVERSATION)
        ).get(apiRequest.uriBuilder().endpoint(StrideEndpoint.message.fetch.context(conversationContext, message))
                .param("before", before)
                .param("after", after)
                .build()
        );
    }

}
