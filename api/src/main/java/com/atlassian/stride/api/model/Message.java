/*
 * A message as the API returns it; the body stays a raw JSON tree and unknown fields are ignored.
 */
package com.atlassian.stride.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message {
    private String id;
    private String sender;
    private JsonNode body;
}
