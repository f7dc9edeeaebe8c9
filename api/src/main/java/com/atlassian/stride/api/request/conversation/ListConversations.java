/*
 * Fetches one page of the conversations in the site identified by a cloud id. Optional filters,
 * sort order, paging cursor and limit are collected into nullable fields through chained setters.
 * from then turns each field into a query parameter of a GET scoped to conversation participation.
 * The reply is parsed into a ConversationGetAllResponse.
 */
package com.atlassian.stride.api.request.conversation;

import static com.atlassian.stride.api.StrideEndpoint.conversation;
import static com.atlassian.stride.model.Scope.STRIDE_PARTICIPATE_IN_CONVERSATION;

import com.atlassian.stride.api.model.ConversationGetAllResponse;
import com.atlassian.stride.api.request.ApiRequestHelper;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

@ParametersAreNonnullByDefault
@RequiredArgsConstructor(staticName = "of")
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = false)
public class ListConversations {

    /**
     * Values that asc and desc write into sort, while sort itself stores any string unchanged.
     */
    public static final String SORT_ASC = "asc";
    public static final String SORT_DESC = "desc";

    @Nonnull
    private ApiRequestHelper apiRequest;
    /**
     * Boxed types let each field stay null until its setter is called.
     */
    private Boolean includePrivate;
    private Boolean includeArchived;
    private String query;
    private String cursor;
    private String sort;
    private Integer limit;

    public ListConversations includePrivate(Boolean includePrivate) {
        this.includePrivate = includePrivate;
        return this;
    }

    public ListConversations includeArchived(Boolean includeArchived) {
        this.includeArchived = includeArchived;
        return this;
    }

    public ListConversations query(String query) {
        this.query = query;
        return this;
    }

    public ListConversations cursor(String cursor) {
        this.cursor = cursor;
        return this;
    }

    /**
     * asc, desc and this setter all write the same field, so the last of them called decides the
     * sort parameter.
     */
    public ListConversations sort(String sort) {
        this.sort = sort;
        return this;
    }

    public ListConversations asc() {
        this.sort = SORT_ASC;
        return this;
    }

    public ListConversations desc() {
        this.sort = SORT_DESC;
        return this;
    }


    public ListConversations limit(Integer limit) {
        this.limit = limit;
        return this;
    }

    public CompletableFuture<ConversationGetAllResponse> from(String cloudId) {
        // cloudId is the only input this method requires; every filter field may still be null
        // here.
        Objects.requireNonNull(cloudId, "cloudId");

        return apiRequest
            .build(ConversationGetAllResponse.class, b -> b.acceptJson().scope(STRIDE_PARTICIPATE_IN_CONVERSATION))
            .get(apiRequest.uriBuilder().endpoint(conversation.fetch.list(cloudId))
                .param("include-private", includePrivate)
                .param("include-archived", includeArchived)
                .param("limit", limit)
                .param("query", query)
                .param("cursor", cursor)
                .param("sort", sort)
                .build());
    }
}
