/*
 * Holds per-request options that HttpClientRequestProvider turns into an HTTP call.
 */
package com.atlassian.stride.request;

import com.atlassian.stride.model.Scope;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Headers, body, expected status and required scope of one request; fluent setters return this.
 */
@Getter
@Setter
@Accessors(fluent = true)
public class RequestBuilder {
    /**
     * One value per header name, so acceptJson and acceptBytes replace each other's Accept.
     */
    private final Map<String, String> headers = new HashMap<>();
    private Scope scope;
    /**
     * An exact status required; null accepts any 2xx.
     */
    private Integer expect;
    /**
     * A byte[] is sent raw, anything else as JSON, and null as no body.
     */
    private Object body;

    public RequestBuilder acceptJson() {
        headers.put("Accept", "application/json");
        return this;
    }

    public RequestBuilder acceptBytes() {
        headers.put("Accept", "application/octet-stream");
        return this;
    }
}
