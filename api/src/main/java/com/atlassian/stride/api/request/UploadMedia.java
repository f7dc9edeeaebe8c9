/*
 * Uploads raw bytes into a conversation: content is set first, then to(context) posts them and
 * completes with the new media id.
 */
package com.atlassian.stride.api.request;

import static com.atlassian.stride.api.StrideEndpoint.media;
import static com.atlassian.stride.model.Scope.STRIDE_PARTICIPATE_IN_CONVERSATION;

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
public class UploadMedia {
    @Nonnull
    private ApiRequestHelper apiRequest;

    /**
     * Sent unchanged as the request body.
     */
    private byte[] content;

    public UploadMedia content(byte[] content) {
        this.content = content;
        return this;
    }

    /**
     * Uploads the content into the conversation; completes with the new media id.
     */
    public CompletableFuture<String> to(ConversationContext conversationContext) {
        // POST to the conversation's media path, e.g. "/site/s/conversation/c/media". The reply is
        // read as a String, the id that media.get appends to the same path to fetch the bytes
        // back.
        return apiRequest
            .build(String.class, b -> b.acceptJson().scope(STRIDE_PARTICIPATE_IN_CONVERSATION).body(content))
            .post(apiRequest.uri(media.upload(conversationContext)));
    }
}
