/*
 * Builds every API path as a string relative to the config's API base URL; request classes pass
 * these strings to ApiRequestHelper, which puts the base URL in front. Most paths grow from two
 * private roots, site and conversation, so cloud id "s" and conversation "c" yield
 * "/site/s/conversation/c" and every path below it. The nested lowercase classes let a static
 * import read as conversation.fetch.one(context).
 */
package com.atlassian.stride.api;

import com.atlassian.stride.model.context.ConversationContext;

/**
 * The API's paths, relative to the config's API base URL. The one place that names them.
 */
public final class StrideEndpoint {

    private static String site(String cloudId) {
        return "/site/" + cloudId;
    }

    /**
     * Root of each conversation path; e.g. cloud "s" and conversation "c" give
     * "/site/s/conversation/c", to which roster, archive, message and media append.
     */
    private static String conversation(ConversationContext context) {
        return site(context.getCloudId()) + "/conversation/" + context.getConversationId();
    }

    public static final class conversation {
        public static final class fetch {
            public static String list(String cloudId) { return site(cloudId) + "/conversation"; }
            public static String one(ConversationContext context) { return conversation(context); }
            public static String roster(ConversationContext context) { return conversation(context) + "/roster"; }
        }

        public static final class manage {
            /**
             * Same path as fetch.list; the HTTP method tells creating (POST) from listing (GET).
             */
            public static String create(String cloudId) { return fetch.list(cloudId); }
            public static String update(ConversationContext context) { return conversation(context); }
            public static String archive(ConversationContext context) { return conversation(context) + "/archive"; }
            public static String unarchive(ConversationContext context) { return conversation(context) + "/unarchive"; }
        }
    }

    public static final class message {
        public static String send(ConversationContext context) { return conversation(context) + "/message"; }
        /**
         * Not under a site or conversation: rendering needs only the document in the body.
         */
        public static String render() { return "/render"; }

        public static final class fetch {
            public static String one(ConversationContext context, String messageId) { return send(context) + "/" + messageId; }
            /**
             * Same path as send; a GET reads history where a POST sends.
             */
            public static String history(ConversationContext context) { return send(context); }
            public static String recent(ConversationContext context) { return send(context) + "/recent"; }
            public static String context(ConversationContext context, String messageId) { return one(context, messageId) + "/context"; }
        }
    }

    public static final class media {
        public static String upload(ConversationContext context) { return conversation(context) + "/media"; }
        public static String get(ConversationContext context, String mediaId) { return upload(context) + "/" + mediaId; }
    }

    public static final class user {
        public static String get(String cloudId, String userId) { return site(cloudId) + "/user/" + userId; }
    }

    public static final class glance {
        /**
         * Only the key is in the path; the conversation travels in the request body, as Glance
         * builds it.
         */
        public static String update(String key) { return "/glance/" + key + "/state"; }
    }

    public static final class configuration {
        /**
         * Keyed only by key, like glance.update.
         */
        public static String update(String key) { return "/configuration/" + key + "/state"; }
    }
}
