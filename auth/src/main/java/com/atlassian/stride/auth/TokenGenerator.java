/*
 * Declares how a RefreshTokenResponse is obtained for a ContextConfig, failing with
 * FailedToObtainTokenException when no token can be produced.
 */
package com.atlassian.stride.auth;

import com.atlassian.stride.auth.exception.FailedToObtainTokenException;
import com.atlassian.stride.auth.model.RefreshTokenResponse;
import com.atlassian.stride.config.ContextConfig;

public interface TokenGenerator {

    RefreshTokenResponse generate(ContextConfig contextConfig) throws FailedToObtainTokenException;
}
