package com.atlassian.stride.model.context;

import lombok.Value;

/**
 * A conversation of a site (cloud).
 */
@Value(staticConstructor = "of")
public class ConversationContext {
    /**
     * Immutable and equal by both ids; nulls are accepted.
     */
    String cloudId;
    String conversationId;
}
