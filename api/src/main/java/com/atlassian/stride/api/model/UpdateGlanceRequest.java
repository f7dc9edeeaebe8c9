package com.atlassian.stride.api.model;

import com.atlassian.stride.model.context.ConversationContext;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Request body to update a glance's label
 * @see com.atlassian.stride.api.request.Glance
 */
@AllArgsConstructor(staticName = "of")
@Getter
public class UpdateGlanceRequest {
    /**
     * The glance path names only the key, so the conversation travels here.
     */
    private final ConversationContext context;
    private final String label;
}
