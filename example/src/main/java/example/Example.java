package example;

import com.atlassian.stride.api.StrideClient;
import com.atlassian.stride.api.StrideClientSupplier;
import com.atlassian.stride.api.model.Conversation;
import com.atlassian.stride.api.model.Message;
import com.atlassian.stride.config.ContextConfig;
import com.atlassian.stride.model.context.ConversationContext;

/**
 * Creates a conversation, sends a text and a document message into it and prints the recent messages.
 * Arguments: API base URL, token URL, client id, client secret.
 */
public class Example {

    /**
     * Exits with 0 on success and 1 on any failure, after printing the stack trace.
     */
    public static void main(String[] args) {
        try {
            run(args);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        // The client's default thread pools are never shut down.
        System.exit(0);
    }

    private static void run(String[] args) throws Exception {
        // Needs four arguments in order. With fewer, indexing throws, and main exits with 1.
        ContextConfig config = ContextConfig.builder()
            .apiBaseUrl(args[0]).tokenUrl(args[1]).clientId(args[2]).clientSecret(args[3]).build();
        // The supplier returns the same config for every request.
        StrideClient client = StrideClientSupplier.builder().withDefaults().build().withConfig(() -> config);

        // Each get() waits for its call, so the conversation exists before messages go to it.
        Conversation conversation = client.conversation().manage().create()
            .name("example").topic("Trying the client").in("example-site").get();
        System.out.println("Created conversation " + conversation.getName() + " (" + conversation.getId() + ")");
        ConversationContext context = conversation.asContext();

        // The sends complete in order, and the fetch runs only after both.
        client.message().send("Hello from the example").to(context).get();
        client.message().send(client.document().of("{\"version\":1,\"type\":\"doc\",\"content\":[{\"type\":\"paragraph\","
            + "\"content\":[{\"type\":\"text\",\"text\":\"A document message\"}]}]}")).to(context).get();
        for (Message message : client.message().fetch().recent().from(context).get().getMessages()) {
            System.out.println(message.getSender() + ": " + message.getBody());
        }
    }
}
