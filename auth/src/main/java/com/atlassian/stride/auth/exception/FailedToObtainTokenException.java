/*
 * Checked failure of a token fetch, keeping the underlying exception as its cause.
 */
package com.atlassian.stride.auth.exception;

public class FailedToObtainTokenException extends Exception {

    public FailedToObtainTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
