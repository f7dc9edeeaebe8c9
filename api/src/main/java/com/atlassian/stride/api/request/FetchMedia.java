/*
 * Downloads the raw bytes of one media item in a conversation. An instance from of takes the media
 * id through the chained id setter. from then issues a GET that accepts bytes, aimed at the media
 * endpoint built from the conversation and that id.
 */
package com.atlassian.stride.api.request;

import static com.atlassian.stride.api.StrideEndpoint.media;

import com.atlassian.stride.model.context.ConversationContext;
import com.atlassian.stride.request.RequestBuilder;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

@ParametersAreNonnullByDefault
@RequiredArgsConstructor(staticName = "of")
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = false)
public class FetchMedia {
    @Nonnull
    private ApiRequestHelper apiRequest;

    /**
     * Must be set through id before from runs, because from does not check it.
     */
    private String id;

    public FetchMedia id(String id) {
        this.id = id;
        return this;
    }

    public CompletableFuture<byte[]> from(ConversationContext conversationContext) {
        return apiRequest
                .build(byte[].class, RequestBuilder::acceptBytes)
                .get(apiRequest.uri(media.get(conversationContext, id)));
    }
}
