/*
 * Takes a raw JSON webhook body and asynchronously produces the HTTP response to send back.
 */
package com.selvevik.marci.service;

import com.fasterxml.jackson.databind.JsonNode;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

public interface WebhookService {
    Mono<ResponseEntity<?>> identificarWebhook(JsonNode body);
}
