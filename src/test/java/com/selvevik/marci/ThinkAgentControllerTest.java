/*
 * Exercises the endpoint through which an advisor's messages reach the user. Each call posts a
 * JSON event for user u10, and the test then checks three things: what went out on the Send API
 * path, what was stored in the history, and which conversation state remains. The helper builds
 * the body by string concatenation, so the content must contain no quotes or backslashes.
 */
package com.selvevik.marci;

import com.selvevik.marci.Documents.HistoryConversationItem;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * POST /tsa/message: an advisor writes to the user.
 */
class ThinkAgentControllerTest extends ServiceTestBase {

    /**
     * Posts one advisor event with the given payload type and content. The id u10 ties it to the
     * conversation seeded by givenState, and the nick is always Pedro.
     */
    private WebTestClient.ResponseSpec advisor(String payloadType, String content) {
        return client.post().uri("/tsa/message").contentType(MediaType.APPLICATION_JSON)
                .bodyValue("{\"id\":\"u10\",\"type\":\"message\",\"channel\":\"messenger\",\"nick\":\"Pedro\","
                        + "\"payload\":{\"type\":\"" + payloadType + "\",\"content\":\"" + content + "\"}}")
                .exchange();
    }

    @Test
    void advisorTextAndFilesAreSentSavedAsAsesorAndKeepThinkAgent() {
        // Starts from LHIA, so the last assertion shows that an advisor message moves the
        // conversation to THINKAGENT.
        givenState("u10", "LHIA", "TSA_ATENCION");

        // The response body is the Meta message id, which is later matched against the stored text
        // item.
        String metaId = advisor("text", "Hola, soy Pedro").expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
        advisor("image", "http://files/a.png").expectStatus().isOk();

        assertThat(sent("/meta/me/messages").get(0).at("/message/text").asText()).isEqualTo("Hola, soy Pedro");
        // A non-text payload goes out as an attachment of that type, with the content as its URL
        // and is_reusable false.
        assertThat(sent("/meta/me/messages").get(1).at("/message/attachment")).isEqualTo(
                read("{\"type\":\"image\",\"payload\":{\"url\":\"http://files/a.png\",\"is_reusable\":false}}"));
        // Both items are stored with role ASESOR and mode THINKAGENT; order is not checked.
        assertThat(history("u10")).extracting(item -> item.getRol() + " " + item.getType() + " " + item.getMessageTypeMode())
                .containsExactlyInAnyOrder("ASESOR text THINKAGENT", "ASESOR image THINKAGENT");
        HistoryConversationItem text = history("u10").stream().filter(item -> item.getType().equals("text")).findFirst().orElseThrow();
        assertThat(text.getMessageMetaId()).startsWith("m_").isEqualTo(metaId);
        assertThat(state("u10").getStateConversation()).isEqualTo("THINKAGENT");
    }

    @Test
    void ratingPromptReturnsTheStateToNormalAndDeletionNoticeIsNotSent() {
        givenState("u10", "THINKAGENT", "TSA_ATENCION");

        // The deletion notice is dropped before any outbound call or history write.
        advisor("text", "Este mensaje se ha eliminado").expectStatus().isOk();
        assertThat(CALLS).isEmpty();
        assertThat(history("u10")).isEmpty();

        // The rating prompt is still sent and stored once, and it resets the state from THINKAGENT
        // to NORMAL.
        advisor("text", "Por favor califica esta conversación").expectStatus().isOk();
        assertThat(sent("/meta/me/messages")).hasSize(1);
        assertThat(history("u10")).hasSize(1);
        assertThat(state("u10").getStateConversation()).isEqualTo("NORMAL");
    }
}
