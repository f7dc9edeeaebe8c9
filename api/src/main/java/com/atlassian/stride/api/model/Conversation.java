/*
 * A conversation as the API returns it, with unknown JSON fields ignored.
 */
package com.atlassian.stride.api.model;

import com.atlassian.stride.model.context.ConversationContext;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Conversation {
    private String id;
    private String cloudId;
    private String name;
    private String privacy;
    private String topic;
    private boolean archived;

    /**
     * Pairs cloudId and id into the key that StrideEndpoint builds conversation paths from.
     */
    public ConversationContext asContext() {
        return ConversationContext.of(cloudId, id);
    }
}
