/*
 * Unchecked; ContextPassingRunner.current throws it when no config is current on the calling
 * thread.
 */
package com.atlassian.stride.exception;

public class ContextConfigNotAvailableException extends RuntimeException {

    public ContextConfigNotAvailableException(String message) {
        super(message);
    }
}
