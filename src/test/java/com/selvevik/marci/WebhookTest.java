/*
 * Integration tests that post Messenger webhook bodies and check, per user, where each event was
 * forwarded and what was stored. A new user goes to the bot, ASESOR goes to LhiaFlow and
 * THINKAGENT goes to TSA on the stored callback, while a few exact state words switch the state.
 * Each test seeds state through givenState(user, state, callbackId). It then reads back the stored
 * state and history and the outgoing HTTP calls, the latter collected in CALLS and filtered by
 * path with sent.
 */
package com.selvevik.marci;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.selvevik.marci.Documents.HistoryConversationItem;
import com.selvevik.marci.utils.StatusUtil;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Messenger events on POST /webhook, routed by the conversation's state.
 */
class WebhookTest extends ServiceTestBase {

    @Test
    void receiptsAndEchoesAreIgnoredWithoutTouchingState() {
        // Delivery, read and echo events in one body; the echo goes from the page to the user.
        String receipts = "{\"object\":\"page\",\"entry\":[{\"id\":\"page\",\"time\":1,\"messaging\":["
                + "{\"sender\":{\"id\":\"u2\"},\"recipient\":{\"id\":\"page\"},\"delivery\":{\"mids\":[\"m_1\"]}},"
                + "{\"sender\":{\"id\":\"u2\"},\"recipient\":{\"id\":\"page\"},\"read\":{\"watermark\":1}},"
                + "{\"sender\":{\"id\":\"page\"},\"recipient\":{\"id\":\"u2\"},\"message\":{\"mid\":\"m_2\",\"is_echo\":true,\"text\":\"hola\"}}]}]}";

        // The empty flag marks that no event in the body needed handling.
        webhook(receipts).expectStatus().isOk().expectBody().json("{\"status\":\"ok\",\"empty\":true}");

        // No state document is created for a user whose only events are receipts.
        assertThat(stateRepository.count().block()).isZero();
        assertThat(CALLS).isEmpty();
    }

    @Test
    void newConversationGoesToTheBotAndIsSavedWithTheUsersName() {
        // A text event for u3, who has no stored state yet.
        String body = text("u3", "Hola");

        webhook(body).expectStatus().isOk().expectBody().json("{\"status\":\"ok\"}");

        // A new conversation starts as NORMAL with callback TSA_ATENCION.
        assertThat(state("u3").getStateConversation()).isEqualTo("NORMAL");
        assertThat(state("u3").getCallbackId()).isEqualTo("TSA_ATENCION");
        // The bot gets the webhook body unchanged, compared as a JSON tree.
        assertThat(sent("/botpress/messenger")).containsExactly(read(body));
        HistoryConversationItem item = history("u3").get(0);
        assertThat(item.getMessage()).isEqualTo("Hola");
        assertThat(item.getRol()).isEqualTo("USER");
        // The stored nick is the user's name, Name u3 here, even though the text event carries no
        // name.
        assertThat(item.getNick()).isEqualTo("Name u3");
        assertThat(item.getMessageTypeMode()).isEqualTo("NORMAL");
    }

    @Test
    void theBotGetsOnlyEachNormalEntrysOwnEvent() {
        // u9 is in THINKAGENT, so its entry must reach TSA and not the bot.
        givenState("u9", "THINKAGENT", "TSA_X");
        // Builds one body with three entries by appending the first entry of two more bodies to
        // the entry array of the first.
        JsonNode batch = read(text("u3", "Hola"));
        ((ArrayNode) batch.path("entry")).add(read(text("u5", "Buenas")).path("entry").get(0));
        ((ArrayNode) batch.path("entry")).add(read(text("u9", "hola asesor")).path("entry").get(0));

        webhook(batch.toString()).expectStatus().isOk();

        // findValues collects every sender in a request. Exactly one per bot request shows the
        // batch was split per entry, not forwarded whole.
        assertThat(sent("/botpress/messenger")).extracting(body -> body.findValues("sender").toString())
                .containsExactlyInAnyOrder("[{\"id\":\"u3\"}]", "[{\"id\":\"u5\"}]");
        assertThat(sent("/tsa/TSA_X/messages")).hasSize(1);
    }

    @Test
    void stateWordsChangeTheStateIgnoringCaseAndSpacesButNotWithOtherWords() {
        // Surrounding spaces, inner spaces and lower case still match LHIA.
        webhook(text("u4", " lh ia ")).expectStatus().isOk();
        assertThat(state("u4").getStateConversation()).isEqualTo("LHIA");
        // Entering LHIA calls the LHIA question endpoint and skips the bot.
        assertThat(paths()).contains("/lhia/marcimex/questionV2").doesNotContain("/botpress/messenger");

        webhook(text("u4", "CAMPANA")).expectStatus().isOk();
        assertThat(state("u4").getStateConversation()).isEqualTo("CAMPANA");

        // A state word inside longer text does not match, so the state stays CAMPANA.
        webhook(text("u4", "quiero LHIA")).expectStatus().isOk();
        assertThat(state("u4").getStateConversation()).isEqualTo("CAMPANA");
    }

    @Test
    void finalizarSendsTheClosingTextAndReturnsToNormal() {
        givenState("u5", "LHIA", "TSA_ATENCION");

        webhook(text("u5", "FINALIZAR")).expectStatus().isOk();

        // Only the closing text goes out through the Send API.
        assertThat(sent("/meta/me/messages")).extracting(message -> message.at("/message/text").asText())
                .containsExactly(StatusUtil.MSG_FINALIZAR_CONVERSACION);
        assertThat(state("u5").getStateConversation()).isEqualTo("NORMAL");
        assertThat(history("u5").get(0).getMessageTypeMode()).isEqualTo("FINALIZAR");
    }

    @Test
    void asesorSendsTheTextAndPostbacksAsTextToLhiaFlow() {
        // Callback LF_1 must come back as callbackId in each LhiaFlow request.
        givenState("u8", "ASESOR", "LF_1");

        webhook(text("u8", "necesito ayuda")).expectStatus().isOk();
        webhook(postback("u8", "VER_CARRITO")).expectStatus().isOk();

        List<JsonNode> requests = sent("/lhiaflow");
        assertThat(requests).hasSize(2);
        // The nick is the user's name, and conversationChatId is the Messenger user id.
        assertThat(requests.get(0)).isEqualTo(read("{\"channel\":\"messenger\",\"nick\":\"Name u8\","
                + "\"conversationChatId\":\"u8\",\"callbackId\":\"LF_1\",\"type\":\"text\",\"message\":\"necesito ayuda\"}"));
        // A postback is forwarded with type text, like a typed message.
        assertThat(requests.get(1).path("type").asText()).isEqualTo("text");
        assertThat(state("u8").getStateConversation()).isEqualTo("ASESOR");
    }

    @Test
    void asesorSendsOneLhiaFlowRequestPerFile() {
        givenState("u8", "ASESOR", "LF_1");

        // One event with two attachments of different kinds.
        webhook(messaging("u8", "\"message\":{\"mid\":\"m_f\",\"attachments\":["
                + "{\"type\":\"image\",\"payload\":{\"url\":\"http://files/a.png\"}},"
                + "{\"type\":\"file\",\"payload\":{\"url\":\"http://files/b.pdf\"}}]}")).expectStatus().isOk();

        // One request per attachment, each carrying its type and its url under file.
        assertThat(sent("/lhiaflow")).extracting(request -> request.path("type").asText() + " " + request.path("file").asText())
                .containsExactlyInAnyOrder("image http://files/a.png", "file http://files/b.pdf");
        // The first history item holds a placeholder naming the message type, not a URL.
        assertThat(history("u8").get(0).getMessage()).isEqualTo("Archivo de tipo [MEDIA_MESSAGE]");
    }

    @Test
    void thinkAgentSendsTheTextToTsaOnTheStoredCallback() {
        givenState("u9", "THINKAGENT", "TSA_X");

        webhook(text("u9", "hola asesor")).expectStatus().isOk();

        // Exactly one call goes to a /tsa/ path, and it carries the TSA token header.
        assertThat(CALLS).filteredOn(call -> call.getPath().startsWith("/tsa/")).singleElement().satisfies(call -> {
            assertThat(call.getPath()).isEqualTo("/tsa/TSA_X/messages");
            assertThat(call.getHeader("x-tsa-token")).isEqualTo("dev-tsa-token");
        });
        JsonNode message = sent("/tsa/").get(0);
        assertThat(message.path("id").asText()).isEqualTo("u9");
        // TSA gets N/A as nick, unlike the user's name sent to LhiaFlow.
        assertThat(message.path("nick").asText()).isEqualTo("N/A");
        // callbackUrl points back at the /tsa/message endpoint that advisors post to, as in
        // ThinkAgentControllerTest.
        assertThat(message.path("callbackUrl").asText()).isEqualTo("http://127.0.0.1:8080/tsa/message");
        assertThat(message.path("payload")).isEqualTo(read("{\"type\":\"text\",\"content\":\"hola asesor\"}"));
    }

    @Test
    void thinkAgentReplyCarriesTheQuotedMessageAndFilesGoOneByOne() {
        givenState("u9", "THINKAGENT", "TSA_X");
        // Stores an advisor message with mid m_old, so the reply below can be resolved to its
        // text.
        itemRepository.save(new HistoryConversationItem("u9", "messenger", "m_old", "cuesta 1500", "ASESOR", "THINKAGENT", "Pedro")).block();

        webhook(messaging("u9", "\"message\":{\"mid\":\"m_r\",\"text\":\"y en cuotas?\",\"reply_to\":{\"mid\":\"m_old\"}}"))
                .expectStatus().isOk();
        webhook(messaging("u9", "\"message\":{\"mid\":\"m_f\",\"attachments\":["
                + "{\"type\":\"image\",\"payload\":{\"url\":\"http://files/a.png\"}},"
                + "{\"type\":\"audio\",\"payload\":{\"url\":\"http://files/b.mp3\"}}]}")).expectStatus().isOk();

        List<JsonNode> messages = sent("/tsa/TSA_X/messages");
        // The reply_to mid is looked up in the history, and that item's text is sent as
        // repliedMessage.
        assertThat(messages.get(0).path("payload"))
                .isEqualTo(read("{\"type\":\"text\",\"content\":\"y en cuotas?\",\"repliedMessage\":\"cuesta 1500\"}"));
        // Each attachment goes as its own message with type file, whatever its kind, and with its
        // URL as content.
        assertThat(messages.subList(1, 3)).extracting(message -> message.path("payload"))
                .containsExactlyInAnyOrder(read("{\"type\":\"file\",\"content\":\"http://files/a.png\"}"),
                        read("{\"type\":\"file\",\"content\":\"http://files/b.mp3\"}"));
    }
}
