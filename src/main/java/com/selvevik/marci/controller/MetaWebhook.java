/*
 * Handles the two halves of a messaging-platform webhook under "webhook". A GET handshake echoes
 * the hub.challenge value only when hub.verify_token equals the configured
 * messenger.api.verify-token, and otherwise answers 403. A POST passes each raw JSON callback body
 * straight to WebhookService, which produces the whole reply.
 */
package com.selvevik.marci.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvevik.marci.client.messenger.service.ApiMessengerService;
import com.selvevik.marci.service.WebhookService;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@AllArgsConstructor
@Data
@RestController
@RequestMapping("webhook")
@Slf4j
public class MetaWebhook {

    private final WebhookService webhookService;

    private final ApiMessengerService apiMessengerService;

    private final Environment env;

    @GetMapping("")
    public Mono<ResponseEntity<String>> verifyWebhook(
            @RequestParam(name = "hub.verify_token", required = false) final String verifyToken,
            @RequestParam(name = "hub.challenge", required = false) final String challenge) {

        log.info("Verificando webhook con token y challenge");

        // The token is read from the Environment on every request, so it reflects whatever the
        // property sources resolve at call time.
        final String VERIFY_TOKEN = env.getProperty("messenger.api.verify-token");

        // equals is called on the configured value, so a request without hub.verify_token (null)
        // fails the match and gets the 403 reply.
        if (VERIFY_TOKEN.equals(verifyToken)) {
            // The challenge is sent back unchanged as the 200 body; if the parameter was absent,
            // the body is null.
            return Mono.just(new ResponseEntity<>(challenge, HttpStatus.OK));
        }
        log.error("Error de verificación: token no coincide");
        return Mono.just(new ResponseEntity<>("Error de verificación", HttpStatus.FORBIDDEN));
    }

    @PostMapping("")
    public Mono<ResponseEntity<?>> webhook(@RequestBody final JsonNode body) {
      log.info("Nuevo callback recibido");
        // The body is not checked or parsed here; WebhookService decides what kind of callback it
        // is and builds the response, including its status.
        return webhookService.identificarWebhook(body);
    }

}
