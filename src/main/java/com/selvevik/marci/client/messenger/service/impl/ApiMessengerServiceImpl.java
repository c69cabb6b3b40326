/*
 * Calls the Messenger send API and the Graph user-info endpoint with the bearer token from
 * messenger.api.token, building each request here and leaving its execution to WebClientUtils.
 * That helper turns non-2xx replies and exceptions into an empty Mono. As a result, a failed send
 * yields no value, while a failed user lookup is replaced by a placeholder user.
 */
package com.selvevik.marci.client.messenger.service.impl;

import com.selvevik.marci.client.messenger.data.FacebookUserInfo;
import com.selvevik.marci.client.messenger.data.MetaResponseMessage;
import com.selvevik.marci.client.messenger.service.ApiMessengerService;
import com.selvevik.marci.client.utils.WebClientUtils;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.util.UriUtils;

import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
@Slf4j
public class ApiMessengerServiceImpl implements ApiMessengerService {

    private final Environment env;
    private final WebClient.Builder webClient;

    @Override
    public Mono<ResponseEntity<MetaResponseMessage>> sendMessengerMessage(Object req) {
        log.info("Sending messenger message {}", req);

        String TOKEN = env.getProperty("messenger.api.token");
        String MESSENGER_API_URL = env.getProperty("messenger.api.messages");

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(TOKEN);

        // req is serialized as it is, so its shape must already match what the Messenger API
        // expects.
        return WebClientUtils.handleWebClientResponse(webClient.build()
                .post()
                .uri(MESSENGER_API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(req), MetaResponseMessage.class, "SEND MESSAGE MESSENGER");
    }

    @Override
    public Mono<ResponseEntity<FacebookUserInfo>> getFacebookUserInfo(final String userId,
                                                                      final String fields) {
        log.info("Fetching Facebook user info for user ID: {}", userId);

        String TOKEN = env.getProperty("messenger.api.token");
        // The property is a template with {{userId}} and {{fields}} markers. Only userId is
        // percent-encoded, so "a b" becomes "a%20b", while fields such as "name" is inserted
        // verbatim.
        String FACEBOOK_GRAPH_API_URL = env.getProperty("messenger.api.user.info")
                .replace("{{userId}}", UriUtils.encode(userId, StandardCharsets.UTF_8))
                .replace("{{fields}}", fields);

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(TOKEN);

        return WebClientUtils.handleWebClientResponse(webClient.build()
                        .get()
                        .uri(URI.create(FACEBOOK_GRAPH_API_URL))
                        .headers(httpHeaders -> httpHeaders.addAll(headers)),
                FacebookUserInfo.class, "Facebook user info")
                .switchIfEmpty(Mono.just(ResponseEntity.ok(getFallbackUserInfo())));
    }

    private FacebookUserInfo getFallbackUserInfo() {
        return new FacebookUserInfo("N/A", "N/A");
    }
}
