/*
 * Exercises the client end to end against a StubServer that all tests share. Most tests call send,
 * which creates a fresh conversation in site "site", stores it in the context field, and then
 * drives requests through the fluent StrideClient. Results are compared with what the server
 * returns or stored. Tests that list conversations use their own cloud ids so conversations from
 * other tests stay out. One test swaps in a capturing RequestProvider to check the URI without any
 * server.
 */
package com.atlassian.stride.api;

import static org.junit.jupiter.api.Assertions.*;

import com.atlassian.adf.Document;
import com.atlassian.stride.api.model.Conversation;
import com.atlassian.stride.api.model.Message;
import com.atlassian.stride.api.model.MessageListWithLinks;
import com.atlassian.stride.api.request.ApiRequestHelper;
import com.atlassian.stride.api.request.conversation.ListConversations;
import com.atlassian.stride.config.ContextConfig;
import com.atlassian.stride.context.ContextPassingRunner;
import com.atlassian.stride.model.context.ConversationContext;
import com.atlassian.stride.model.webhooks.MessageSent;
import com.atlassian.stride.request.RequestBuilder;
import com.atlassian.stride.request.RequestProvider;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.StubServer;

/**
 * Each job as a caller runs it, against the server stand-in.
 */
class StrideClientTest {
    /**
     * The first entry grants both participate and manage conversation scopes, the second only
     * participate; the scope test relies on that difference.
     */
    private static final String[] APPS = {"app:secret:participate:conversation,manage:conversation", "reader:secret:participate:conversation"};
    private static final String SITE = "site";
    private static StubServer server;
    private static StrideClient client;
    /**
     * Set by send; tests that use it must call send first.
     */
    private ConversationContext context;

    @BeforeAll
    static void start() throws Exception {
        // Started on port 0, while client() reads the actual port back from server.port().
        server = StubServer.start(0, APPS);
        client = client("app", "secret");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static StrideClient client(String clientId, String secret) {
        String url = "http://localhost:" + server.port();
        // Base URL and token URL both point at the same local server, so token requests and API
        // calls reach one process.
        ContextConfig config = ContextConfig.builder().clientId(clientId).clientSecret(secret).apiBaseUrl(url).tokenUrl(url + "/oauth/token").build();
        return StrideClientSupplier.builder().withDefaults().build().withConfig(() -> config);
    }

    /**
     * Sends the texts into a new conversation, {@link #context}; returns the messages' ids.
     */
    private List<String> send(String... texts) throws Exception {
        // Each call starts a new conversation, so messages from earlier tests never mix into
        // histories; send() with no texts only creates it.
        context = client.conversation().manage().create().name("c").in(SITE).get().asContext();
        List<String> ids = new ArrayList<>();
        for (String text : texts) {
            ids.add(client.message().send(text).to(context).get().getId());
        }
        return ids;
    }

    private static Document document(String text) throws Exception {
        // The text is pasted into the JSON unescaped, so it must not contain quotes or
        // backslashes.
        return client.document().of("{\"version\":1,\"type\":\"doc\",\"content\":[{\"type\":\"paragraph\",\"content\":[{\"type\":\"text\",\"text\":\"" + text + "\"}]}]}");
    }

    private static String texts(MessageListWithLinks list) {
        // Takes the first "text" value of each body and joins them with no separator, e.g.
        // messages a and b give "ab".
        return list.getMessages().stream().map(m -> m.getBody().findValue("text").asText()).collect(Collectors.joining());
    }

    private static String names(String site, ListConversations list) throws Exception {
        return list.from(site).get().getValues().stream().map(Conversation::getName).collect(Collectors.joining(" "));
    }

    private static Throwable failure(CompletableFuture<?> future) {
        // Unwraps the ExecutionException thrown by get so the asserts can inspect the real cause.
        return assertThrows(ExecutionException.class, future::get).getCause();
    }

    @Test
    void signsRequestsWithTheTokenOfItsCredentials() throws Exception {
        assertEquals("app", client.user().get().id("app").from(SITE).get().get("id").asText());
        // The same client id with a wrong secret must fail the future.
        failure(client("app", "wrong").user().get().id("app").from(SITE));
    }

    @Test
    void refusesARequestWhoseScopeTheTokenLacksBeforeSendingIt() throws Exception {
        send();
        // The reader's credentials lack manage scope, so the failure must be a
        // ClientProtocolException, and the next line confirms the conversation stayed unarchived.
        assertInstanceOf(ClientProtocolException.class, failure(client("reader", "secret").conversation().manage().archive().on(context)));
        assertFalse(client.conversation().fetch().one().from(context).get().isArchived());
    }

    @Test
    void retriesWithANewTokenWhenTheServerForgotTheOldOne() throws Exception {
        client.user().get().id("app").from(SITE).get();
        // Restarting on the same port keeps the configured URLs valid; the second call passes only
        // if the client recovers with a new token.
        server.stop();
        server = StubServer.start(server.port(), APPS);
        // HttpClient checks a pooled connection, which the stopped server closed, only after 2 s idle.
        Thread.sleep(2100);
        assertEquals("app", client.user().get().id("app").from(SITE).get().get("id").asText());
    }

    @Test
    void sendsTextAndDocuments() throws Exception {
        send("hello");
        // The sent document must come back unchanged in the stored message, and the history then
        // holds the text message followed by the document's text.
        assertEquals(document("doc"), client.document().of(client.message().send(document("doc")).to(context).get()));
        assertEquals("hellodoc", texts(client.message().fetch().history().from(context).get()));
    }

    @Test
    void rendersADocument() throws Exception {
        // The angle brackets in the text must come back escaped in the HTML.
        assertEquals("<p>a &lt;b&gt;</p>", client.message().render(document("a <b>")).send().get());
    }

    @Test
    void fetchesOneMessage() throws Exception {
        String id = send("one").get(0);
        assertEquals(document("one"), client.document().of(client.message().fetch().one(id).from(context).get()));
    }

    @Test
    void pagesThroughHistory() throws Exception {
        send("a", "b", "c");
        MessageListWithLinks first = client.message().fetch().history().limit(2).from(context).get();
        // With limit 2 over a, b and c, the first page holds a and b and its next link resumes at
        // c; the second page is the last, so its next link is null.
        MessageListWithLinks second = client.message().fetch().history().limit(2).cursor(first.getLinks().get("next")).from(context).get();
        assertEquals("ab c", texts(first) + " " + texts(second));
        assertNull(second.getLinks().get("next"));
    }

    @Test
    void fetchesTheContextOfAMessage() throws Exception {
        String id = send("a", "b", "c", "d", "e").get(2);
        // The id is that of c. One message before it and up to five after it give b, c, d and e,
        // since only two messages follow c.
        assertEquals("bcde", texts(client.message().fetch().context(id).before(1).after(5).from(context).get()));
    }

    @Test
    void fetchesRecentMessages() throws Exception {
        send("a", "b", "c");
        // Of a, b and c, limit 2 returns the newest two, still oldest first: "bc".
        assertEquals("bc", texts(client.message().fetch().recent().limit(2).from(context).get()));
    }

    @Test
    void createsAndFetchesAConversation() throws Exception {
        Conversation created = client.conversation().manage().create().name("n").privacy("private").topic("t").in(SITE).get();
        Conversation fetched = client.conversation().fetch().one().from(created.asContext()).get();
        // The Lombok-generated equals compares every field, so the fetch must return exactly what
        // create returned.
        assertEquals(created, fetched);
        assertEquals("n private t", fetched.getName() + " " + fetched.getPrivacy() + " " + fetched.getTopic());
    }

    @Test
    void listsConversationsByTheFilters() throws Exception {
        for (String name : new String[]{"beta", "alpha", "gamma"}) {
            // The separate cloud id "list" keeps these three conversations apart from other tests;
            // only gamma is private.
            client.conversation().manage().create().name(name).privacy(name.equals("gamma") ? "private" : "public").in("list").get();
        }
        // The asserts fix the expected orders. The default list leaves out private gamma and keeps
        // creation order. desc orders names gamma, beta, alpha, and limit 2 keeps two. asc with
        // cursor "0" and limit 1 gives alpha.
        assertEquals("beta alpha", names("list", client.conversation().fetch().list()));
        assertEquals("gamma beta", names("list", client.conversation().fetch().list().includePrivate(true).desc().limit(2)));
        assertEquals("alpha", names("list", client.conversation().fetch().list().includePrivate(true).asc().cursor("0").limit(1).query("A")));
    }

    @Test
    void listLeavesOutTheFiltersNeverSet() {
        AtomicReference<URI> sent = new AtomicReference<>();
        RequestProvider capturing = new RequestProvider() {
            @Override
            public <T> CompletableFuture<T> send(String method, URI uri, RequestBuilder request, Class<T> responseType, ContextConfig config, Executor executor) {
                sent.set(uri);
                // Never completed, since only the URI matters and no HTTP is sent.
                return new CompletableFuture<>();
            }
        };
        ContextConfig config = ContextConfig.builder().apiBaseUrl("http://localhost").build();
        ListConversations.of(ApiRequestHelper.of(capturing, Runnable::run, config)).includeArchived(true).limit(5).from(SITE);
        // Only the two filters that were set appear in the query.
        assertEquals("include-archived=true&limit=5", sent.get().getQuery());
    }

    @Test
    void fetchesTheRoster() throws Exception {
        send();
        assertArrayEquals(new String[]{"app"}, client.conversation().fetch().roster().from(context).get());
    }

    @Test
    void updatesAConversation() throws Exception {
        send();
        client.conversation().manage().update().name("renamed").topic("t1").on(context).get();
        // The second update starts from the fetched conversation and changes only the topic, so
        // the name from the first update must survive.
        client.conversation().manage().update(client.conversation().fetch().one().from(context).get()).topic("t2").send().get();
        Conversation updated = client.conversation().fetch().one().from(context).get();
        assertEquals("renamed t2", updated.getName() + " " + updated.getTopic());
    }

    @Test
    void archivedConversationsLeaveTheDefaultList() throws Exception {
        Conversation conversation = client.conversation().manage().create().name("archived").in("archive").get();
        client.conversation().manage().archive().on(conversation.asContext()).get();
        // An archived conversation is missing from the default list, so the list is empty until
        // the conversation is unarchived.
        assertEquals("", names("archive", client.conversation().fetch().list()));
        client.conversation().manage().unarchive().on(conversation).get();
        assertEquals("archived", names("archive", client.conversation().fetch().list()));
    }

    @Test
    void uploadsAndFetchesMedia() throws Exception {
        send();
        // Includes 0 and 255, so upload and download must keep bytes outside printable text
        // intact.
        byte[] bytes = {0, 1, (byte) 255};
        String id = client.media().upload(bytes).to(context).get();
        assertArrayEquals(bytes, client.media().get(id).from(context).get());
    }

    @Test
    void fetchesAUserOfTheSite() throws Exception {
        assertEquals("reader", client.user().get().id("reader").from(SITE).get().get("id").asText());
        // An unknown user fails with the server's 404 carried in an HttpResponseException.
        assertEquals(404, ((HttpResponseException) failure(client.user().get().id("nobody").from(SITE))).getStatusCode());
    }

    @Test
    void setsGlanceAndConfigurationStates() throws Exception {
        send();
        client.glance().key("g").context(context).updateWith("3 open").get();
        client.configuration("c").context(context).updateWith(true).get();
        // Reads back what the server stored under each key for this site and conversation.
        assertEquals("3 open", server.state("glance", "g", SITE, context.getConversationId()).asText());
        assertTrue(server.state("configuration", "c", SITE, context.getConversationId()).asBoolean());
    }

    @Test
    void parsesDocumentsAndRefusesOtherJson() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        Document document = document("x");
        // A document must parse back equal from its JSON tree and, on the next lines, from a
        // webhook message; JSON that is not a document must throw.
        assertEquals(document, client.document().of(mapper.valueToTree(document)));
        MessageSent sent = mapper.readValue("{\"message\":{\"id\":\"1\",\"body\":" + mapper.writeValueAsString(document) + "}}", MessageSent.class);
        assertEquals(document, client.document().of(sent.getMessage()));
        assertThrows(JsonProcessingException.class, () -> client.document().of("{\"text\":\"x\"}"));
    }

    @Test
    void runsWorkLaterWithTheCallersConfig() throws Exception {
        send();
        // This client takes its config only from the current thread, so it works only inside work
        // that Delayed runs with the caller's config current.
        StrideClient current = StrideClientSupplier.builder().withDefaults().build().withConfig(ContextPassingRunner::current);
        long start = System.nanoTime();
        Message message = client.delayed(Duration.ofMillis(300)).run(() -> current.message().send("later").to(context)).get();
        // At least 300 ms, counted in nanoseconds, must pass before the delayed send completes.
        assertTrue(System.nanoTime() - start >= 300_000_000L);
        // The conversation made by send() is empty, so the only recent text is the delayed
        // message.
        assertEquals("later", texts(client.message().fetch().recent().from(context).get()));
    }

    @Test
    void harmlessMistakesFailAtOnceNamingTheField() {
        // Each NullPointerException's message is the name of the field or argument left null.
        assertEquals("context", assertThrows(NullPointerException.class, () -> client.configuration("k").updateWith(true)).getMessage());
        assertEquals("context", assertThrows(NullPointerException.class, () -> client.conversation().manage().update().send()).getMessage());
        assertEquals("cloudId", assertThrows(NullPointerException.class, () -> client.conversation().fetch().list().from(null)).getMessage());
        assertEquals("duration", assertThrows(NullPointerException.class, () -> client.delayed(null)).getMessage());
    }
}
