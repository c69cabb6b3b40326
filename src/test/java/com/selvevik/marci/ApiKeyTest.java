/*
 * Tests the /ms endpoints that require the x-api-key header: conversation state updates, history
 * migration and user-name lookup. Each test calls through the shared WebTestClient and then checks
 * the state saved in the in-process Mongo and the outside calls recorded in CALLS. The base class
 * empties the store and the recordings before each test, so no test sees another's data.
 */
package com.selvevik.marci;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvevik.marci.Documents.HistoryConversation;
import com.selvevik.marci.Documents.HistoryConversationItem;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The /ms/... endpoints, behind the API key.
 */
class ApiKeyTest extends ServiceTestBase {

    /**
     * Posts a raw JSON body with the valid key and returns the response unchecked, so each caller
     * picks the status it expects.
     */
    private WebTestClient.ResponseSpec updateState(String body) {
        return client.post().uri("/ms/state/updateStateConversation").header("x-api-key", API_KEY)
                .contentType(MediaType.APPLICATION_JSON).bodyValue(body).exchange();
    }

    @Test
    void thinkAgentStartsTheConversationOnTsaWithTheDefaultCallback() {
        // The event is written " think agent ", with spaces and in lower case, yet THINKAGENT is
        // stored, so the test relies on the event being trimmed and upper-cased with the space
        // removed. No callbackId is sent, so TSA_ATENCION is expected as the default.
        updateState("{\"conversationId\":\"u11\",\"event\":\" think agent \",\"nick\":\"Carla\",\"initialMessage\":\"Hola Carla\"}")
                .expectStatus().isOk();

        assertThat(state("u11").getStateConversation()).isEqualTo("THINKAGENT");
        assertThat(state("u11").getCallbackId()).isEqualTo("TSA_ATENCION");
        // The initial message reaches TSA on the path of the stored callback, as a text payload
        // together with the nick.
        JsonNode message = sent("/tsa/TSA_ATENCION/messages").get(0);
        assertThat(message.path("nick").asText()).isEqualTo("Carla");
        assertThat(message.path("payload")).isEqualTo(read("{\"type\":\"text\",\"content\":\"Hola Carla\"}"));
    }

    @Test
    void asesorWithACallbackOutsideTsaStartsTheConversationOnLhiaFlow() {
        // The same event with the explicit callback LF_9 stores ASESOR instead. Because
        // containsExactly allows only one outside call, the test also shows that TSA was not
        // called.
        updateState("{\"conversationId\":\"u11\",\"event\":\"THINKAGENT\",\"callbackId\":\"LF_9\"}").expectStatus().isOk();

        assertThat(state("u11").getStateConversation()).isEqualTo("ASESOR");
        assertThat(paths()).containsExactly("/lhiaflow");
        // With no nick and no initial message in the request, the LhiaFlow body falls back to
        // "N/A" and "Hola".
        assertThat(sent("/lhiaflow").get(0)).isEqualTo(read("{\"channel\":\"whatsapp\",\"nick\":\"N/A\","
                + "\"conversationChatId\":\"u11\",\"callbackId\":\"LF_9\",\"type\":\"text\",\"message\":\"Hola\"}"));
    }

    @Test
    void otherEventsOnlySetTheState() {
        // Starting from LHIA with an older callback shows which fields each event overwrites.
        givenState("u11", "LHIA", "TSA_OLD");

        // "bot" maps to NORMAL and also resets the callback to TSA_ATENCION.
        updateState("{\"conversationId\":\"u11\",\"event\":\"bot\"}").expectStatus().isOk();
        assertThat(state("u11").getStateConversation()).isEqualTo("NORMAL");
        assertThat(state("u11").getCallbackId()).isEqualTo("TSA_ATENCION");

        updateState("{\"conversationId\":\"u11\",\"event\":\"campana\"}").expectStatus().isOk();
        assertThat(state("u11").getStateConversation()).isEqualTo("CAMPANA");

        // An event it does not recognise leaves the conversation in LHIA.
        updateState("{\"conversationId\":\"u11\",\"event\":\"cualquiera\"}").expectStatus().isOk();
        assertThat(state("u11").getStateConversation()).isEqualTo("LHIA");
        // None of these three events calls an outside service.
        assertThat(CALLS).isEmpty();
    }

    @Test
    void missingConversationIdOrEventIsABadRequest() {
        updateState("{\"event\":\"LHIA\"}").expectStatus().isBadRequest();
        updateState("{\"conversationId\":\"u11\"}").expectStatus().isBadRequest();
        // Neither rejected request saves a state document.
        assertThat(stateRepository.count().block()).isZero();
    }

    /**
     * Only createdAt varies between the calls, so the date format alone decides whether the
     * migration succeeds.
     */
    private WebTestClient.ResponseSpec migrate(String createdAt) {
        return client.post().uri("/ms/history-conversation/migrate-conversation").header("x-api-key", API_KEY)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue("{\"conversation\":{\"idPlatform\":\"u12\",\"nick\":\"Migrada\",\"platform\":\"messenger\"},"
                        + "\"items\":[{\"idPlatform\":\"u12\",\"platform\":\"messenger\",\"message\":\"hola\",\"rol\":\"USER\","
                        + "\"messageTypeMode\":\"NORMAL\",\"nick\":\"Migrada\",\"createdAt\":\"" + createdAt + "\"}]}")
                .exchange();
    }

    @Test
    void migrationStoresTheConversationAndItsItems() {
        // The accepted format is day-month-year with a time: "15-03-2025 10:20:30" is read back as
        // 15 March 2025, 10:20:30.
        migrate("15-03-2025 10:20:30").expectStatus().isOk();

        assertThat(mongoTemplate.findAll(HistoryConversation.class).collectList().block())
                .extracting(HistoryConversation::getNick).containsExactly("Migrada");
        HistoryConversationItem item = history("u12").get(0);
        assertThat(item.getMessage()).isEqualTo("hola");
        assertThat(item.getCreatedAt()).isEqualTo(LocalDateTime.of(2025, 3, 15, 10, 20, 30));
    }

    @Test
    void migrationWithAnotherDateFormatStoresNothing() {
        // An ISO timestamp fails with a 5xx error. Afterwards no collection exists at all, so
        // neither the conversation nor its item was written.
        migrate("2025-03-15T10:20:30").expectStatus().is5xxServerError();

        assertThat(mongoTemplate.getCollectionNames().collectList().block()).isEmpty();
    }

    @Test
    void userNameComesFromTheGraphApiOrIsNa() {
        // The mock Graph API answers "Name <id>" for any id except "unknown". That id gets a 404,
        // which the service turns into "N/A".
        client.get().uri("/ms/webhook/get-user-name/u13").header("x-api-key", API_KEY).exchange()
                .expectStatus().isOk().expectBody().json("{\"name\":\"Name u13\"}");
        client.get().uri("/ms/webhook/get-user-name/unknown").header("x-api-key", API_KEY).exchange()
                .expectStatus().isOk().expectBody().json("{\"name\":\"N/A\"}");
        // The Graph call carries the configured page token as a bearer Authorization header.
        assertThat(CALLS.get(0).getHeader("Authorization")).isEqualTo("Bearer dev-page-token");
    }

    @Test
    void missingOrWrongApiKeyIsUnauthorized() {
        // A request with no key and a request with a wrong key are both refused before any outside
        // call is made.
        client.get().uri("/ms/webhook/get-user-name/u14").exchange().expectStatus().isUnauthorized();
        client.get().uri("/ms/webhook/get-user-name/u14").header("x-api-key", "wrong").exchange().expectStatus().isUnauthorized();
        // A valid key still succeeds, so the two 401 responses come from the key alone. An LHIA
        // event only sets the state, which is why CALLS stays empty.
        updateState("{\"conversationId\":\"u14\",\"event\":\"LHIA\"}").expectStatus().isOk();
        assertThat(CALLS).isEmpty();
    }
}
