package com.atlassian.stride.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

/**
 * A page of conversations; {@code cursor} continues with the next page and is null on the last.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConversationGetAllResponse {
    /**
     * Unknown reply fields are skipped, so fields the server adds don't fail parsing.
     */
    private List<Conversation> values;
    private String cursor;
}
