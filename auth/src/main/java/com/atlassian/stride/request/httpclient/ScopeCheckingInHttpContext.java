/*
 * Stores and reads a request's required Scope as an HttpContext attribute.
 */
package com.atlassian.stride.request.httpclient;

import com.atlassian.stride.model.Scope;

import java.util.Optional;

import org.apache.http.protocol.HttpContext;

/**
 * The scope a request requires, as the signing interceptor finds it.
 */
public final class ScopeCheckingInHttpContext {
    /**
     * Keyed by the enum's class name, so it cannot clash with the config's attribute.
     */
    private static final String ATTRIBUTE = Scope.class.getName();

    public static void put(HttpContext context, Scope scope) {
        context.setAttribute(ATTRIBUTE, scope);
    }

    public static Optional<Scope> adapt(HttpContext context) {
        return Optional.ofNullable((Scope) context.getAttribute(ATTRIBUTE));
    }
}
