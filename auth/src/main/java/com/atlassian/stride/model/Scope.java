package com.atlassian.stride.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum Scope {
    /**
     * Matched against a token's space-separated scope list by key, and only by exact key.
     */
    STRIDE_PARTICIPATE_IN_CONVERSATION("participate:conversation"),
    STRIDE_MANAGE_CONVERSATION("manage:conversation");

    /**
     * The scope as a token lists it.
     */
    private final String key;
}
