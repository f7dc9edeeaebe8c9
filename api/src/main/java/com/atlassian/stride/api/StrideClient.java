package com.atlassian.stride.api;

import com.atlassian.adf.Document;
import com.atlassian.stride.api.async.Delayed;
import com.atlassian.stride.api.model.Conversation;
import com.atlassian.stride.api.model.Message;
import com.atlassian.stride.api.request.ApiRequestHelper;
import com.atlassian.stride.api.request.Configuration;
import com.atlassian.stride.api.request.FetchMedia;
import com.atlassian.stride.api.request.FetchUser;
import com.atlassian.stride.api.request.Glance;
import com.atlassian.stride.api.request.UploadMedia;
import com.atlassian.stride.api.request.conversation.ArchiveConversation;
import com.atlassian.stride.api.request.conversation.CreateConversation;
import com.atlassian.stride.api.request.conversation.FetchConversation;
import com.atlassian.stride.api.request.conversation.FetchRoster;
import com.atlassian.stride.api.request.conversation.ListConversations;
import com.atlassian.stride.api.request.conversation.UnarchiveConversation;
import com.atlassian.stride.api.request.conversation.UpdateConversation;
import com.atlassian.stride.api.request.message.FetchMessage;
import com.atlassian.stride.api.request.message.MessageContext;
import com.atlassian.stride.api.request.message.MessageHistory;
import com.atlassian.stride.api.request.message.RecentMessages;
import com.atlassian.stride.api.request.message.RenderMessage;
import com.atlassian.stride.api.request.message.SendMessage;
import com.atlassian.stride.context.ContextConfigSupplier;
import com.atlassian.stride.context.ContextPassingRunner;
import com.atlassian.stride.exception.ContextConfigNotAvailableException;
import com.atlassian.stride.model.webhooks.MessageSent;
import com.atlassian.stride.request.RequestProvider;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.ParametersAreNonnullByDefault;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A factory for various requests.
 * The entrypoints for usage look like {@code client.message()}, {@code client.user()}, etc.
 * <p>
 * A particular {@link com.atlassian.stride.request.RequestProvider} needs to be hooked in at build time.
 */
@ParametersAreNonnullByDefault
@Builder
@RequiredArgsConstructor(access = AccessLevel.PACKAGE, onConstructor_ = @ConstructorProperties({"objectMapper", "executor", "scheduler", "requestProvider", "contextConfigSupplier"}))
public class StrideClient {

    // Used only by requestInfo to log a missing context config before rethrowing it.
    private static final Logger log = LoggerFactory.getLogger(StrideClient.class);

    /**
     * The ObjectMapper used for Jackson operations
     */
    @NonNull
    protected final ObjectMapper objectMapper;

    /**
     * This should be a thread pool of fixed size
     */
    @NonNull
    protected final Executor executor;

    /**
     * This should be a thread pool of fixed size
     */
    @NonNull
    protected final ScheduledExecutorService scheduler;

    // Every request helper made by this client sends its request through this provider.
    @NonNull
    protected final RequestProvider requestProvider;

    // Read afresh each time a helper is created, so a helper is bound to whatever config is
    // current on the calling thread at that moment.
    @NonNull
    protected final ContextConfigSupplier contextConfigSupplier;

    /**
     * delay helper that runs work after the given duration on the scheduler. See {@link Delayed}
     *
     * @param duration time for Delayed to wait before executing
     * @return Delayed
     * @throws NullPointerException if duration is null
     */
    public Delayed delayed(Duration duration) {
        // Checked here so a null duration fails at once with the message "duration" rather than
        // later inside Delayed.
        Objects.requireNonNull(duration, "duration");
        // Delayed gets the supplier itself, not a resolved config, so it can read the config again
        // when the delayed work runs.
        return Delayed.of(scheduler, duration, contextConfigSupplier);
    }

    /**
     * glance request helper bound to the current request info. See {@link Glance}
     *
     * @return Glance helper
     */
    public Glance glance() {
        // A new helper is made on every call; do not cache it, because each one holds the config
        // from its own call.
        return Glance.of(requestInfo());
    }

    /**
     * configuration request helper bound to the current request info and the given key. See {@link Configuration}
     *
     * @param key configuration key
     * @return Configuration helper
     */
    public Configuration configuration(String key) {
        // The key is set on a fresh helper, so helpers from separate calls never share a key.
        return Configuration.of(requestInfo()).key(key);
    }

    // Namespaces are created once per client and hold no config. Each of their methods still calls
    // requestInfo, so the config is resolved per request and not per namespace.
    protected final MessageApi message = new MessageApi();

    /**
     * message crud hierarchy (api namespace)
     *
     * @return message api groups (fetch, send, render)
     */
    public MessageApi message() { return message; }

    protected final ConversationApi conversation = new ConversationApi();

    /**
     * conversation crud hierarchy (api namespace)
     *
     * @return ConversationApi (fetch, manage)
     */
    public ConversationApi conversation() { return conversation; }

    protected final MediaApi media = new MediaApi();

    /**
     * media crud hierarchy (api namespace)
     *
     * @return MediaApi (get, upload)
     */
    public MediaApi media() { return media; }

    protected final UserApi user = new UserApi();

    /**
     * user namespace. See {@link UserApi}
     *
     * @return UserApi namespace
     */
    public UserApi user() { return user; }

    protected final DocumentApi document = new DocumentApi();

    /**
     * document parsing helpers. See {@link DocumentApi}
     *
     * @return DocumentApi namespace
     */
    public DocumentApi document() { return document; }

    /**
     * Create and return a {@link ApiRequestHelper} consisting of the RequestProvider and a
     * {@code ContextPassingRunner.wrap} job executor for the current context config.
     *
     * @return ApiRequestHelper
     * @throws ContextConfigNotAvailableException if the {@code ContextConfigSupplier} instance fails to provide one (logged before rethrowing)
     */
    protected ApiRequestHelper requestInfo() {
        try {
            // The supplier is read twice, once for the wrapped executor and once for the helper,
            // so it must return the same config on both calls within one request. Wrapping the
            // executor lets async jobs see the config of the thread that created the helper.
            return ApiRequestHelper.of(requestProvider, ContextPassingRunner.wrap(executor, contextConfigSupplier.get()), contextConfigSupplier.get());
        } catch (ContextConfigNotAvailableException e) {
            // Logged with the stack trace and then rethrown unchanged, so callers still receive
            // the original ContextConfigNotAvailableException.
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Parses ADF documents using the client's ObjectMapper
     */
    public class DocumentApi {

        /**
         * Implicit construction of Document from a JsonNode
         * @param node the Jackson JsonNode
         * @return a {@link Document} instance for use with request builders
         */
        public Document of(JsonNode node) throws JsonProcessingException {
            // Jackson throws JsonProcessingException if the tree does not fit the Document shape.
            return objectMapper.treeToValue(node, Document.class);
        }

        /**
         * Implicit construction of {@link Document} from a Message which contains a document body
         * @param message message holding the document body
         * @return the parsed Document
         * @throws JsonProcessingException if the body cannot be converted
         */
        public Document of(Message message) throws JsonProcessingException {
            // Uses the JsonNode overload. This compiles only while getBody returns a JsonNode,
            // because the String overload throws IOException, which this method does not declare.
            return of(message.getBody());
        }

        /**
         * Implicit construction of {@link Document} from a webhook Message which contains a document body
         * @param message webhook message holding the document body
         * @return the parsed Document
         * @throws JsonProcessingException if the body cannot be converted
         */
        public Document of(MessageSent.Message message) throws JsonProcessingException {
            // Same reasoning as the Message overload: the webhook body must stay a JsonNode for
            // this to compile.
            return of(message.getBody());
        }

        /**
         * Implicit construction of {@link Document} from a String (json)
         * @param message the document json
         * @return the parsed Document
         * @throws IOException if the json cannot be read
         */
        public Document of(String message) throws IOException {
            // Malformed json surfaces as IOException; JsonProcessingException is a subclass, so
            // callers catching IOException cover both.
            return objectMapper.readValue(message, Document.class);
        }

    }

    /**
     * user namespace callables bound to the current request info
     */
    public class UserApi {

        /**
         * constructs a {@link FetchUser} helper
         * @return FetchUser
         */
        public FetchUser get() {
            // A new FetchUser is made per call, bound to the config current at that time.
            return FetchUser.of(requestInfo());
        }

    }

    /**
     * namespaced api for fetching and uploading media
     */
    public class MediaApi {

        /**
         * get media
         *
         * @param id media ID
         * @return FetchMedia
         */
        public FetchMedia get(String id) {
            // The id is set on a fresh helper, so each call gives an independent request.
            return FetchMedia.of(requestInfo()).id(id);
        }

        /**
         * Upload media
         *
         * @param content byte array of the file contents
         * @return UploadMedia request implementation
         */
        public UploadMedia upload(byte[] content) {
            // The array is passed to the helper as given; whether it is copied depends on
            // UploadMedia.
            return UploadMedia.of(requestInfo()).content(content);
        }

    }

    /**
     * conversation crud hierarchy (api namespace)
     */
    public class ConversationApi {

        /**
         * Created once together with its outer ConversationApi; this inner class can only exist
         * through a StrideClient instance.
         */
        protected final FetchConversationApi fetch = new FetchConversationApi();

        /**
         * conversation query endpoints
         *
         * @return FetchConversations api (one, list, roster)
         */
        public FetchConversationApi fetch() { return fetch; }

        /**
         * Non-static inner class so its methods can call the outer client's requestInfo.
         */
        public class FetchConversationApi {

            /**
             * end point for fetching a single conversation
             *
             * @return FetchConversation
             */
            public FetchConversation one() {
                return FetchConversation.of(requestInfo());
            }

            /**
             * end point for listing conversations
             *
             * @return ListConversations
             */
            public ListConversations list() {
                return ListConversations.of(requestInfo());
            }

            /**
             * end point for the conversation roster
             *
             * @return FetchRoster
             */
            public FetchRoster roster() {
                return FetchRoster.of(requestInfo());
            }

        }

        /**
         * Created once, like fetch; it holds no config of its own.
         */
        protected final ManageConversationApi manage = new ManageConversationApi();

        /**
         * conversation management
         *
         * @return manage api (create, update, archive, unarchive)
         */
        public ManageConversationApi manage() { return manage; }

        /**
         * Non-static so each endpoint resolves config through the owning client.
         */
        public class ManageConversationApi {

            /**
             * end point for creating a conversation
             *
             * @return CreateConversation api
             */
            public CreateConversation create() {
                return CreateConversation.of(requestInfo());
            }

            /**
             * end point for updating a conversation
             *
             * @return UpdateConversation api
             */
            public UpdateConversation update() {
                return UpdateConversation.of(requestInfo());
            }

            /**
             * provide the conversation to update
             *
             * @param conversation conversation whose values are used for the update
             * @return UpdateConversation
             */
            public UpdateConversation update(Conversation conversation) {
                // Prefills the update from the given conversation; the plain update() leaves every
                // field for the caller to set.
                return UpdateConversation.of(requestInfo())
                        .using(conversation);
            }

            /**
             * end point for archiving a conversation
             *
             * @return ArchiveConversation api
             */
            public ArchiveConversation archive() {
                return ArchiveConversation.of(requestInfo());
            }

            /**
             * end point for unarchiving a conversation
             *
             * @return UnarchiveConversation api
             */
            public UnarchiveConversation unarchive() {
                return UnarchiveConversation.of(requestInfo());
            }
        }
    }

    /**
     * message crud hierarchy (api namespace)
     */
    public class MessageApi {

        /**
         * Created once per MessageApi; its methods build fresh helpers on each call.
         */
        protected final FetchMessageApi fetch = new FetchMessageApi();

        /**
         * message query endpoints
         *
         * @return FetchMessageApi namespace
         */
        public FetchMessageApi fetch() { return fetch; }

        /**
         * Bootstrap for the {@link RenderMessage} request for a document
         *
         * @param document the document to render
         * @return RenderMessage
         */
        public RenderMessage render(Document document) {
            return RenderMessage.of(requestInfo())
                    .document(document);
        }

        /**
         * Bootstrap for the {@link SendMessage} request to send a text conversation message
         *
         * @param messageBody the message text
         * @return SendMessage request builder
         */
        public SendMessage send(String messageBody) {
            return SendMessage.of(requestInfo())
                    .text(messageBody);
        }

        /**
         * Bootstrap for the {@link SendMessage} request to send an adf document conversation message
         *
         * @param document the document to send
         * @return SendMessage request builder
         */
        public SendMessage send(Document document) {
            return SendMessage.of(requestInfo())
                    .document(document);
        }

        /**
         * Non-static inner class bound to the enclosing client for requestInfo.
         */
        public class FetchMessageApi {

            /**
             * fetch a single conversation message
             *
             * @param messageId id of the message
             * @return FetchMessage request builder
             */
            public FetchMessage one(String messageId) {
                // The id is fixed at creation; later builder calls add to this request.
                return FetchMessage.of(requestInfo())
                        .id(messageId);
            }

            /**
             * api for fetching historical messages
             *
             * @return MessageHistory api endpoint builder
             */
            public MessageHistory history() {
                return MessageHistory.of(requestInfo());
            }

            /**
             * api for fetching the context around a single message
             *
             * @param messageId id of the message
             * @return MessageContext api endpoint builder
             */
            public MessageContext context(String messageId) {
                // The message id is set as the anchor for the context query.
                return MessageContext.of(requestInfo())
                        .message(messageId);
            }

            /**
             * api for fetching recent messages
             *
             * @return RecentMessages api endpoint builder
             */
            public RecentMessages recent() {
                return RecentMessages.of(requestInfo());
            }
        }
    }

}
