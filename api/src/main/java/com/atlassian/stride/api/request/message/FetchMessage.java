/*
 * Fetches one message. The chained setter sets id, then from(context) sends a GET with participate
 * scope and maps the reply onto Message.
 */
package com.atlassian.stride.api.request.message;

import static com.atlassian.stride.api.StrideEndpoint.message;
import static com.atlassian.stride.model.Scope.STRIDE_PARTICIPATE_IN_CONVERSATION;

import com.atlassian.stride.api.model.Message;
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
public class FetchMessage {
    @Nonnull
    private ApiRequestHelper apiRequest;

    /**
     * Appended to the conversation's message path; set it before calling from.
     */
    private String id;

    public FetchMessage id(String id) {
        this.id = id;
        return this;
    }

    public CompletableFuture<Message> from(ConversationContext context) {
        // E.g. id "m" in conversation "c" of cloud "s" requests
        // "/site/s/conversation/c/message/m".
        return apiRequest
            .build(Message.class, b -> b.acceptJson().scope(STRIDE_PARTICIPATE_IN_CONVERSATION))
            .get(apiRequest.uri(message.fetch.one(context, id)));
    }
}
