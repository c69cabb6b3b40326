/*
 * Sends Messenger webhook events for conversations already in the LHIA state and checks how the
 * service handles the answers the mock LHIA returns from LHIA_ANSWERS: plain text, product cards,
 * activity events and a hand-over to an advisor. Each test stores a state with givenState, posts a
 * text message or a postback, and then inspects the recorded outside calls in order, the bodies
 * sent to Meta and TSA, and the history saved in Mongo. The checks on call order show each LHIA
 * exchange preceded by a Keycloak token request and followed by a logout.
 */
package com.selvevik.marci;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvevik.marci.Documents.HistoryConversation;
import com.selvevik.marci.utils.EventsUtils;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Conversations in the LHIA state: questions, events and the hand-over to an advisor.
 */
class LhiaTest extends ServiceTestBase {

    /**
     * In these tests, text messages go to the question path and postbacks go to the activity path.
     * A path with no entry in LHIA_ANSWERS gets the mock's default answer.
     */
    private static final String QUESTION = "/lhia/marcimex/questionV2";
    private static final String EVENT = "/lhia/purchase/saveActivity";

    /**
     * The product id appears in both the image and the shop URLs, so each card can be matched to
     * its product. The price is always 1500.
     */
    private static String product(int id, String titulo) {
        return "{\"id\":" + id + ",\"titulo\":\"" + titulo + "\",\"precio\":1500,\"imagenUrl\":\"http://img/" + id
                + "\",\"link\":\"http://shop/" + id + "\"}";
    }

    @Test
    void textAnswerIsSentSavedAsLhiaWithATokenThatIsSignedOut() {
        givenState("u5", "LHIA", "TSA_ATENCION");
        LHIA_ANSWERS.put(QUESTION, "{\"response\":\"Abrimos a las 9\"}");

        webhook(text("u5", "horario")).expectStatus().isOk();

        // The order must be: token, then question, then the reply to Meta, then logout.
        assertThat(paths()).containsSubsequence("/keycloak/token", QUESTION, "/meta/me/messages", "/keycloak/logout");
        // The access_token returned by the mock token endpoint is sent as the bearer credential on
        // the question.
        assertThat(CALLS.stream().filter(call -> call.getPath().equals(QUESTION)).findFirst().orElseThrow()
                .getHeader("Authorization")).isEqualTo("Bearer access-1");
        JsonNode question = sent(QUESTION).get(0);
        assertThat(question.path("question").asText()).isEqualTo("horario");
        // A text message sends only the question, with no activity field.
        assertThat(question.has("activity")).isFalse();
        assertThat(sent("/meta/me/messages").get(0).at("/message/text").asText()).isEqualTo("Abrimos a las 9");
        // The logout request carries the refresh token as a form field. The body is cloned so
        // reading it leaves the recorded buffer intact.
        assertThat(CALLS.stream().filter(call -> call.getPath().equals("/keycloak/logout")).findFirst().orElseThrow()
                .getBody().clone().readUtf8()).contains("refresh_token=refresh-1");
        // Both the user's text and the LHIA reply are saved, under the roles USER and LHIA. Their
        // order is not checked.
        assertThat(history("u5")).extracting(item -> item.getRol() + ":" + item.getMessage())
                .containsExactlyInAnyOrder("LHIA:Abrimos a las 9", "USER:horario");
    }

    @Test
    void oneProductIsOneCardWithTheEventsButton() {
        givenState("u5", "LHIA", "TSA_ATENCION");
        // The response ADD_PRODUCT comes with exactly one product in listProductVectorial.
        LHIA_ANSWERS.put(QUESTION, "{\"response\":\"ADD_PRODUCT\",\"listProductVectorial\":[" + product(42, "Refri") + "]}");

        webhook(text("u5", "refri")).expectStatus().isOk();

        JsonNode payload = sent("/meta/me/messages").get(0).at("/message/attachment/payload");
        assertThat(payload.path("template_type").asText()).isEqualTo("generic");
        JsonNode card = payload.path("elements").get(0);
        // The subtitle begins with a newline, followed by the price label and the price.
        assertThat(card.path("subtitle").asText()).isEqualTo("\nOferta de Contado o Tarjeta: 1500");
        assertThat(card.path("image_url").asText()).isEqualTo("http://img/42");
        // A single product gets a generic template with one postback button, titled with the
        // response value.
        assertThat(card.path("buttons")).hasSize(1);
        assertThat(card.at("/buttons/0/title").asText()).isEqualTo("ADD_PRODUCT");
        assertThat(card.at("/buttons/0/type").asText()).isEqualTo("postback");
        // The history line is built from the response value, the product title and the price.
        assertThat(history("u5")).extracting(item -> item.getMessage())
                .contains("Event:ADD_PRODUCT\nProducto: Producto Encontrado: Refri\nPrecio: 1500\n");
    }

    @Test
    void severalProductsAreOneCardEachWithLinkAndAddToCart() {
        givenState("u5", "LHIA", "TSA_ATENCION");
        // Two products, instead of one, change the card layout.
        LHIA_ANSWERS.put(QUESTION, "{\"response\":\"ADD_PRODUCT\",\"listProductVectorial\":["
                + product(42, "Tv A") + "," + product(43, "Tv B") + "]}");

        webhook(text("u5", "tv")).expectStatus().isOk();

        // Each product is sent as its own Meta message, so two products mean two sends.
        List<JsonNode> cards = sent("/meta/me/messages");
        assertThat(cards).hasSize(2);
        // The order does not matter. Each card has a web link to its product and a postback whose
        // payload is ADD_CART_ followed by the product id.
        assertThat(cards).extracting(card -> card.at("/message/attachment/payload/elements/0/buttons"))
                .containsExactlyInAnyOrder(
                        read("[{\"type\":\"web_url\",\"title\":\"VER EN LA WEB\",\"url\":\"http://shop/42\"},{\"type\":\"postback\",\"title\":\"AGREGAR AL CARRITO\",\"payload\":\"ADD_CART_42\"}]"),
                        read("[{\"type\":\"web_url\",\"title\":\"VER EN LA WEB\",\"url\":\"http://shop/43\"},{\"type\":\"postback\",\"title\":\"AGREGAR AL CARRITO\",\"payload\":\"ADD_CART_43\"}]"));
        // The logout comes only after both cards have been sent.
        assertThat(paths()).containsSubsequence("/meta/me/messages", "/meta/me/messages", "/keycloak/logout");
    }

    @Test
    void eventSendsItsMessageThenAButtonTemplateOfItsEvents() {
        givenState("u6", "LHIA", "TSA_ATENCION");
        // Three events are returned, but the template shows only two. VER_CARRITO becomes "VER
        // CARRITO", COMPRAR becomes "IR A PAGAR", and OTRO does not appear.
        LHIA_ANSWERS.put(EVENT, "{\"success\":true,\"payload\":{\"message\":\"Agregado\",\"hasEvent\":true,"
                + "\"events\":[\"VER_CARRITO\",\"COMPRAR\",\"OTRO\"],\"titleEvent\":\"¿Y ahora?\"}}");

        webhook(postback("u6", "ADD_CART_42")).expectStatus().isOk();

        // The postback payload is forwarded to LHIA as the activity.
        assertThat(sent(EVENT).get(0).path("activity").asText()).isEqualTo("ADD_CART_42");
        List<JsonNode> messages = sent("/meta/me/messages");
        // The text message is sent first and the button template second.
        assertThat(messages.get(0).at("/message/text").asText()).isEqualTo("Agregado");
        JsonNode template = messages.get(1).at("/message/attachment/payload");
        assertThat(template).isEqualTo(read("{\"template_type\":\"button\",\"text\":\"¿Y ahora?\",\"buttons\":["
                + "{\"type\":\"postback\",\"title\":\"VER CARRITO\",\"payload\":\"VER_CARRITO\"},"
                + "{\"type\":\"postback\",\"title\":\"IR A PAGAR\",\"payload\":\"COMPRAR\"}]}"));
        // The history keeps the message and the shown event labels, joined after "Eventos: ".
        assertThat(history("u6")).extracting(item -> item.getMessage())
                .contains("Agregado", "Eventos: VER CARRITO, IR A PAGAR");
    }

    @Test
    void unsuccessfulEventRelaysItsMessageIfAnyAndSignsOut() {
        givenState("u6", "LHIA", "TSA_ATENCION");
        // success is false even though hasEvent is true and an event is listed.
        LHIA_ANSWERS.put(EVENT, "{\"success\":false,\"payload\":{\"message\":\"No se pudo\",\"hasEvent\":true,\"events\":[\"COMPRAR\"]}}");

        webhook(postback("u6", "COMPRAR")).expectStatus().isOk();

        // Only the message is relayed. No button template is sent.
        assertThat(sent("/meta/me/messages")).extracting(message -> message.at("/message/text").asText())
                .containsExactly("No se pudo");
        assertThat(paths()).contains("/keycloak/logout");

        // Clearing the recorded calls lets the second round be checked on its own.
        CALLS.clear();
        // Without any payload, nothing is sent to Meta, but the logout still happens.
        LHIA_ANSWERS.put(EVENT, "{\"success\":false}");
        webhook(postback("u6", "COMPRAR")).expectStatus().isOk();
        assertThat(paths()).contains("/keycloak/logout").doesNotContain("/meta/me/messages");
    }

    @Test
    void redirectAsesorHandsTheConversationToTsaOnTheSalesCallback() {
        // The stored conversation supplies the nick "Ana" that the hand-over carries.
        mongoTemplate.save(new HistoryConversation("u7", "Ana", "messenger")).block();
        givenState("u7", "LHIA", "TSA_ATENCION");
        LHIA_ANSWERS.put(QUESTION, "{\"response\":\"REDIRECT_ASESOR\"}");

        webhook(text("u7", "un asesor por favor")).expectStatus().isOk();

        // REDIRECT_ASESOR sends the conversation to TSA_VENTAS, not to the stored TSA_ATENCION,
        // and nothing is sent to the user through Meta.
        assertThat(paths()).contains("/tsa/TSA_VENTAS/messages").doesNotContain("/meta/me/messages");
        JsonNode message = sent("/tsa/TSA_VENTAS/messages").get(0);
        assertThat(message.path("nick").asText()).isEqualTo("Ana");
        assertThat(message.at("/payload/content").asText()).isEqualTo(EventsUtils.REDIRECCION_LHIA_ASESOR);
        // After the hand-over the conversation waits in THINKAGENT.
        assertThat(state("u7").getStateConversation()).isEqualTo("THINKAGENT");
    }
}
