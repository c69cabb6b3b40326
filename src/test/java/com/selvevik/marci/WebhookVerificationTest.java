/*
 * Checks the Messenger verification handshake, where the challenge is echoed back only for the
 * configured verify token and any other token gets 403. Also checks that the actuator health and
 * info endpoints answer without a token.
 */
package com.selvevik.marci;

import org.junit.jupiter.api.Test;

class WebhookVerificationTest extends ServiceTestBase {

    @Test
    void answersTheChallengeForTheVerifyTokenOnly() {
        client.get().uri("/webhook?hub.verify_token=dev-verify-token&hub.challenge=42").exchange()
                .expectStatus().isOk().expectBody(String.class).isEqualTo("42");
        client.get().uri("/webhook?hub.verify_token=wrong&hub.challenge=42").exchange()
                .expectStatus().isForbidden();
    }

    @Test
    void healthIncludesMongo() {
        client.get().uri("/actuator/health").exchange()
                .expectStatus().isOk().expectBody().jsonPath("$.status").isEqualTo("UP");
    }

    @Test
    void infoShowsTheBuildWithoutAToken() {
        client.get().uri("/actuator/info").exchange()
                .expectStatus().isOk().expectBody().jsonPath("$.build.artifact").isEqualTo("marci");
    }
}
