package com.atlassian.stride.request.httpclient;

import com.atlassian.stride.config.ContextConfig;

import java.util.Optional;

import org.apache.http.protocol.HttpContext;

/**
 * The config a request is sent for, as HttpClient's interceptors and retry handler find it.
 */
public final class ContextConfigInHttpContext {
    /**
     * Keyed by the class name, so a context holds one config, and a later put replaces it.
     */
    private static final String ATTRIBUTE = ContextConfig.class.getName();

    public static void put(HttpContext context, ContextConfig config) {
        context.setAttribute(ATTRIBUTE, config);
    }

    public static Optional<ContextConfig> adapt(HttpContext context) {
        // An absent attribute gives an empty Optional, and the request then passes through the
        // interceptor unsigned.
        return Optional.ofNullable((ContextConfig) context.getAttribute(ATTRIBUTE));
    }
}
