/*
 * Tests the JWT-protected /history-conversation endpoints that page conversations and their items
 * and count messages over a date range. Each test writes documents straight through
 * ReactiveMongoTemplate and then sends form posts. Most requests go through a client bound to the
 * application context with a mock JWT, which supplies an authenticated user without a signed
 * token. One test instead sends real RS256 tokens to the running server, to check that only tokens
 * signed with the key served at /keycloak/certs are accepted.
 */
package com.selvevik.marci;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.selvevik.marci.Documents.HistoryConversation;
import com.selvevik.marci.Documents.HistoryConversationItem;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.reactive.server.SecurityMockServerConfigurers.mockJwt;
import static org.springframework.security.test.web.reactive.server.SecurityMockServerConfigurers.springSecurity;

/**
 * The front end's /history-conversation/... endpoints, behind a JWT.
 */
class HistoryConversationControllerTest extends ServiceTestBase {

    /**
     * DAY_2 is one day after DAY_1 at 23:30, late in its day, so the date-range tests also cover
     * entries near the end of a day.
     */
    private static final LocalDateTime DAY_1 = LocalDateTime.of(2025, 3, 10, 9, 0);
    private static final LocalDateTime DAY_2 = LocalDateTime.of(2025, 3, 11, 23, 30);

    /**
     * Needed to bind a client straight to the application, where the mock JWT can be applied.
     */
    @Autowired
    private ApplicationContext context;

    /**
     * The form arguments are name/value pairs: the first pair starts the form and each later pair
     * is added with "with". For example, ("page","0","size","2") sends page=0&size=2. At least one
     * pair is required, and an odd count throws an index error. The helper asserts a 200 status
     * and returns the body for JSON checks.
     */
    private WebTestClient.BodyContentSpec post(String path, String... form) {
        var data = BodyInserters.fromFormData(form[0], form[1]);
        for (int i = 2; i < form.length; i += 2) {
            data = data.with(form[i], form[i + 1]);
        }
        // springSecurity together with mockJwt gives each request an authenticated principal
        // without any token, which the shared client cannot do.
        return WebTestClient.bindToApplicationContext(context).apply(springSecurity()).configureClient().build()
                .mutateWith(mockJwt()).post().uri(path).body(data).exchange().expectStatus().isOk().expectBody();
    }

    private void conversation(String idPlatform, LocalDateTime updatedAt) {
        mongoTemplate.save(new HistoryConversation(null, idPlatform, "Nick " + idPlatform, "messenger", updatedAt)).block();
    }

    private void item(String idPlatform, String rol, LocalDateTime createdAt) {
        mongoTemplate.save(new HistoryConversationItem(idPlatform, "messenger", rol + " dice", rol, "NORMAL", "n", createdAt)).block();
    }

    @Test
    void conversationsArePagedByUpdatedAtNewestFirst() {
        // The conversations are saved out of date order, so only sorting decides the result: c
        // (DAY_2), then b (DAY_1 plus one hour), then a (DAY_1).
        conversation("a", DAY_1);
        conversation("c", DAY_2);
        conversation("b", DAY_1.plusHours(1));

        // A filterValue of "undefined" counts all three conversations, so it acts as no filter.
        // Three elements with a page size of 2 give 2 pages.
        post("/history-conversation/conversation", "page", "0", "size", "2", "sortDirection", "desc", "filterValue", "undefined")
                .json("{\"content\":[{\"idPlatform\":\"c\"},{\"idPlatform\":\"b\"}],\"page\":0,\"size\":2,"
                        + "\"totalElements\":3,\"totalPages\":2,\"last\":false}")
                .jsonPath("$.content[*].idPlatform").isEqualTo(List.of("c", "b"));
        // With no sortDirection given, page 1 holds only a, which matches newest-first order.
        post("/history-conversation/conversation", "page", "1", "size", "2")
                .json("{\"content\":[{\"idPlatform\":\"a\"}],\"totalPages\":2,\"last\":true}");
    }

    @Test
    void filterMatchesIdPlatformAndPagesAllMatches() {
        conversation("u1", DAY_1);
        conversation("u10", DAY_2);
        conversation("u2", DAY_2);

        // The filter "^u1" matches u1 and u10 but not u2, so it is applied as a pattern on
        // idPlatform. totalElements counts both matches, while the content holds only the first
        // page of size 1, which is u10 because it is newer.
        post("/history-conversation/conversation", "filterValue", "^u1", "size", "1")
                .json("{\"content\":[{\"idPlatform\":\"u10\"}],\"totalElements\":2,\"totalPages\":2,\"last\":false}")
                .jsonPath("$.content.length()").isEqualTo(1);
    }

    /**
     * Builds an RS256 token with key id "test" that expires one minute from now and signs it with
     * the given key. It then returns the HTTP status of a real call made through the shared
     * client, which applies no mock JWT.
     */
    private int conversationsWith(RSAKey key) throws Exception {
        SignedJWT token = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("test").build(),
                new JWTClaimsSet.Builder().subject("ana").expirationTime(new Date(System.currentTimeMillis() + 60_000)).build());
        token.sign(new RSASSASigner(key));
        return client.post().uri("/history-conversation/conversation").headers(headers -> headers.setBearerAuth(token.serialize()))
                .body(BodyInserters.fromFormData("page", "0")).exchange().returnResult(String.class).getStatus().value();
    }

    @Test
    void onlyATokenSignedByKeycloakOpensTheFrontEnd() throws Exception {
        // A request without any bearer token is refused.
        client.post().uri("/history-conversation/conversation").body(BodyInserters.fromFormData("page", "0"))
                .exchange().expectStatus().isUnauthorized();
        assertThat(conversationsWith(KEYCLOAK_KEY)).isEqualTo(200);
        // A newly generated key with the same key id "test" is refused, so a matching key id alone
        // does not get a token accepted.
        assertThat(conversationsWith(new RSAKeyGenerator(2048).keyID("test").generate())).isEqualTo(401);
    }

    @Test
    void itemsOfOneUserArePagedWithTotals() {
        // The u2 item must not appear, so the totals count only u1's three items.
        item("u1", "USER", DAY_1);
        item("u1", "BOT", DAY_1.plusMinutes(1));
        item("u1", "USER", DAY_2);
        item("u2", "USER", DAY_1);

        // In ascending order the USER message at DAY_1 comes first and the BOT message one minute
        // later comes second. createdAt is returned as an ISO local date-time with no zone.
        post("/history-conversation/conversation-item", "idPlatform", "u1", "page", "0", "size", "2", "sortDirection", "asc")
                .json("{\"content\":[{\"rol\":\"USER\",\"createdAt\":\"2025-03-10T09:00:00\"},{\"rol\":\"BOT\"}],"
                        + "\"totalElements\":3,\"totalPages\":2,\"last\":false}")
                .jsonPath("$.content.length()").isEqualTo(2);
    }

    @Test
    void messagesAreCountedPerDayInDateOrderWithBothDaysIncluded() {
        // The counts cover all users. 2025-03-10 has two messages, u1's and u2's at DAY_1.
        // 2025-03-11 has one, at 23:30, which shows the end date includes its whole day. u2's
        // message from the day before the range is left out. The strict flag also requires the
        // days to come back in date order.
        item("u1", "USER", DAY_2);
        item("u1", "USER", DAY_1);
        item("u2", "BOT", DAY_1);
        item("u2", "BOT", DAY_1.minusDays(1));

        post("/history-conversation/messages-for-day", "startDate", "2025-03-10", "endDate", "2025-03-11")
                .json("[{\"date\":\"2025-03-10\",\"count\":2},{\"date\":\"2025-03-11\",\"count\":1}]", true);
    }

    @Test
    void reportCountsUserSessionsPerDayAndMessagesPerRole() {
        // userSession comes to 3: u1 on the 10th, where two messages five minutes apart count
        // once, u1 on the 11th, and u2 on the 10th. messagesUser is 4, made of u1's three messages
        // and u2's one. messagesBot is 2, made of the BOT and LHIA messages. messagesAssessor is
        // 1, the ASESOR message. u3's message falls after the range and is not counted.
        item("u1", "USER", DAY_1);
        item("u1", "USER", DAY_1.plusMinutes(5));
        item("u1", "USER", DAY_2);
        item("u2", "USER", DAY_1);
        item("u1", "BOT", DAY_1);
        item("u1", "LHIA", DAY_2);
        item("u2", "ASESOR", DAY_2);
        item("u3", "USER", DAY_2.plusDays(1));

        post("/history-conversation/report-information", "startDate", "2025-03-10", "endDate", "2025-03-11")
                .json("{\"userSession\":3,\"messagesBot\":2,\"messagesAssessor\":1,\"messagesUser\":4}", true);
    }
}
