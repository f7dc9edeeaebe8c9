package com.atlassian.stride.api.model;

import lombok.Builder;
import lombok.Getter;

/**
 * Request body to create or update a conversation; a null field is left as it is.
 */
@Builder
@Getter
public class ConversationUpdateRequest {
    /**
     * All three are optional. CreateConversation sends privacy "public" unless told otherwise.
     */
    private final String name;
    private final String privacy;
    private final String topic;
}
