/*
 * Tests the token cache, the signing interceptor and the token-refreshing retry handler without
 * network. The cached generator wraps a lambda that makes numbered tokens t1, t2 and so on, each
 * with a 60-second life and the scope participate:conversation. A helper builds an
 * HttpClientContext holding a config, a response status and a target host, so the interceptor and
 * the handler can be called directly.
 */
package com.atlassian.stride.auth;

import static org.junit.jupiter.api.Assertions.*;

import com.atlassian.stride.auth.model.RefreshTokenResponse;
import com.atlassian.stride.auth.request.JwtSigningRequestInterceptor;
import com.atlassian.stride.auth.request.TokenRefreshingRetryHandler;
import com.atlassian.stride.config.ContextConfig;
import com.atlassian.stride.model.Scope;
import com.atlassian.stride.request.httpclient.ContextConfigInHttpContext;
import com.atlassian.stride.request.httpclient.HttpClientRequestProvider;
import com.atlassian.stride.request.httpclient.ScopeCheckingInHttpContext;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.HttpCoreContext;
import org.junit.jupiter.api.Test;

class AuthTest {
    static {
        // Set in a static initializer so it is in place before the simple logger reads it. The
        // signing test captures that logger's output from System.err.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "debug");
    }

    /**
     * The lambda generators ignore the config, so only the client id, the cache key, matters.
     */
    private static final ContextConfig CONFIG = ContextConfig.builder().clientId("app").build();
    private final DefaultCachedTokenGenerator cached = new DefaultCachedTokenGenerator(config -> token(60));
    /**
     * Counter behind the t1, t2 access tokens. JUnit makes a new instance per test, so each test's
     * first token is t1.
     */
    private int tokens;

    private RefreshTokenResponse token(long expiresIn) {
        RefreshTokenResponse token = new RefreshTokenResponse();
        token.setAccessToken("t" + ++tokens);
        token.setExpiresIn(expiresIn);
        token.setScope("participate:conversation");
        return token;
    }

    private static HttpClientContext context(ContextConfig config, int status) {
        HttpClientContext context = HttpClientContext.create();
        if (config != null) {
            ContextConfigInHttpContext.put(context, config);
        }
        // Stands in for the response HttpClient records in the context; the retry tests vary only
        // its status.
        context.setAttribute(HttpCoreContext.HTTP_RESPONSE, new BasicHttpResponse(HttpVersion.HTTP_1_1, status, null));
        context.setAttribute(HttpCoreContext.HTTP_TARGET_HOST, new HttpHost("localhost"));
        return context;
    }

    /**
     * The Authorization header of a request, signed before or not, after the interceptor.
     */
    private String sign(ContextConfig config, Scope scope, String signed) throws Exception {
        HttpClientContext context = context(config, 200);
        ScopeCheckingInHttpContext.put(context, scope);
        BasicHttpRequest request = new BasicHttpRequest("GET", "/");
        if (signed != null) {
            request.setHeader("Authorization", signed);
        }
        // Runs the interceptor directly, with the context built above in place of the one
        // HttpClient would pass.
        JwtSigningRequestInterceptor.of(cached, HttpClientRequestProvider.of(HttpClients.createDefault(), new ObjectMapper())).process(request, context);
        return request.getFirstHeader("Authorization") == null ? null : request.getFirstHeader("Authorization").getValue();
    }

    @Test
    void reusesATokenPerClientUntilInvalidatedOrExpired() throws Exception {
        RefreshTokenResponse first = cached.generate(CONFIG);
        // The same client within 60 seconds gets the very same object, while another client id
        // gets its own token.
        assertSame(first, cached.generate(CONFIG));
        assertNotSame(first, cached.generate(ContextConfig.builder().clientId("other").build()));
        cached.invalidate("app");
        assertNotSame(first, cached.generate(CONFIG));
        DefaultCachedTokenGenerator expiring = new DefaultCachedTokenGenerator(config -> token(0));
        // Zero seconds to live expires at once, so two consecutive calls fetch twice.
        assertNotSame(expiring.generate(CONFIG), expiring.generate(CONFIG));
    }

    @Test
    void signsOnlyRequestsWithAConfigAndTheScopeTheyRequire() throws Exception {
        assertNull(sign(null, Scope.STRIDE_PARTICIPATE_IN_CONVERSATION, null));
        // A request that already carries an Authorization header keeps it.
        assertEquals("Bearer mine", sign(CONFIG, Scope.STRIDE_PARTICIPATE_IN_CONVERSATION, "Bearer mine"));
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            assertEquals("Bearer t1", sign(CONFIG, Scope.STRIDE_PARTICIPATE_IN_CONVERSATION, null));
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Request signed for App app"));
        // The log must name the app but never contain the access token.
        assertFalse(log.toString().contains("t1"));
        // The token's only scope is participate:conversation, so a request needing
        // manage:conversation fails.
        assertThrows(HttpException.class, () -> sign(CONFIG, Scope.STRIDE_MANAGE_CONVERSATION, null));
    }

    @Test
    void retriesOnlyARefusalWithAConfigThatTheDelegateAllows() throws Exception {
        // The delegate allows one retry, even of an already sent request, so execution count 2 is
        // refused.
        TokenRefreshingRetryHandler handler = TokenRefreshingRetryHandler.of(cached, new DefaultHttpRequestRetryHandler(1, true));
        RefreshTokenResponse first = cached.generate(CONFIG);
        // None of these retries: a 500, a 401 without config, and a 401 past the delegate's limit.
        // None of them replaces the cached token, as the assertSame after them shows.
        assertFalse(handler.retryRequest(new IOException(), 1, context(CONFIG, 500)));
        assertFalse(handler.retryRequest(new IOException(), 1, context(null, 401)));
        assertFalse(handler.retryRequest(new IOException(), 2, context(CONFIG, 401)));
        assertSame(first, cached.generate(CONFIG));
        // A 403 on a configured request within the limit is retried, and the cached token is
        // replaced.
        assertTrue(handler.retryRequest(new IOException(), 1, context(CONFIG, 403)));
        assertNotSame(first, cached.generate(CONFIG));
    }
}
