/*
 * Immutable request body that pairs a conversation context with a configured flag. It is built
 * only through the static of factory, and Lombok generates its getters, equality and toString.
 */
package com.atlassian.stride.api.model;

import com.atlassian.stride.model.context.ConversationContext;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Request body to update a configuration
 * @see com.atlassian.stride.api.request.Configuration
 */
@AllArgsConstructor(staticName = "of")
@Getter
@ToString
@EqualsAndHashCode
public class UpdateConfigurationRequest {
    @Nonnull
    private final ConversationContext context;

    private final boolean configured;
}
