package com.atlassian.stride.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

/**
 * Messages in the order they were sent; {@code links.get("next")} is the cursor of the next page.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageListWithLinks {
    private List<Message> messages;
    /**
     * A null next link marks the last page, so paging stops there.
     */
    private Links links;
}
