/*
 * Sends a message into a conversation. Text or document is set first, then to(context) posts one
 * of them and completes with the message the API returns.
 */
package com.atlassian.stride.api.request.message;

import static com.atlassian.stride.api.StrideEndpoint.message;
import static com.atlassian.stride.model.Scope.STRIDE_PARTICIPATE_IN_CONVERSATION;

import com.atlassian.adf.Document;
import com.atlassian.stride.api.model.Message;
import com.atlassian.stride.api.request.ApiRequestHelper;
import com.atlassian.stride.model.context.ConversationContext;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

@ParametersAreNonnullByDefault
@RequiredArgsConstructor(staticName = "of")
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = false)
public class SendMessage {
    @Nonnull
    private ApiRequestHelper apiRequest;

    /**
     * Used only while document is null.
     */
    private String text;
    /**
     * Takes precedence over text when both are set.
     */
    private Document document;

    public SendMessage text(String text) {
        this.text = text;
        return this;
    }

    public SendMessage document(Document document) {
        this.document = document;
        return this;
    }

    /**
     * Sends the document, or else the text, into the conversation; completes with the stored message.
     */
    public CompletableFuture<Message> to(ConversationContext context) {
        // The body is a one-entry map: a set document gives {"body": document}, otherwise {"text":
        // text}. E.g. text "hi" alone posts {"text":"hi"} to ".../conversation/c/message".
        return apiRequest
            .build(Message.class, b -> b
                .acceptJson()
                .scope(STRIDE_PARTICIPATE_IN_CONVERSATION)
                .body(document != null ? Collections.singletonMap("body", document) : Collections.singletonMap("text", text)))
            .post(apiRequest.uri(message.send(context)));
    }
}
