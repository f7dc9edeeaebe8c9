/*
 * Webhook payload for a sent message, read with unknown fields ignored.
 */
package com.atlassian.stride.model.webhooks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import lombok.Data;

/**
 * The payload of the message-sent webhook.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageSent {
    private String cloudId;
    private Message message;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Message {
        private String id;
        private JsonNode body;
    }
}
