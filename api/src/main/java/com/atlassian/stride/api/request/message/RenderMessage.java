/*
 * Renders a document to HTML: the document is set first, then send posts it and completes with the
 * reply read as a String.
 */
package com.atlassian.stride.api.request.message;

import static com.atlassian.stride.api.StrideEndpoint.message;
import static com.atlassian.stride.model.Scope.STRIDE_PARTICIPATE_IN_CONVERSATION;

import com.atlassian.adf.Document;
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
public class RenderMessage {
    @Nonnull
    private ApiRequestHelper apiRequest;

    /**
     * Serialized as the whole request body.
     */
    private Document document;

    public RenderMessage document(Document document) {
        this.document = document;
        return this;
    }

    /**
     * Completes with the document rendered as HTML.
     */
    public CompletableFuture<String> send() {
        // POST to "/render", which lies outside any site or conversation, so no context is needed;
        // participate scope is still requested.
        return apiRequest
            .build(String.class, b -> b.acceptJson().scope(STRIDE_PARTICIPATE_IN_CONVERSATION).body(document))
            .post(apiRequest.uri(message.render()));
    }
}
