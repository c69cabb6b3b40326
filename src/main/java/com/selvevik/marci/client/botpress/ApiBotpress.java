/*
 * Posts any object as a JSON body to a URL the caller supplies, and returns the raw response body
 * as a String, logging both the URL and the reply.
 */
package com.selvevik.marci.client.botpress;

import com.selvevik.marci.client.botpress.service.ApiBotpressService;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
public class ApiBotpress implements ApiBotpressService {

    private static final Logger log = LoggerFactory.getLogger(ApiBotpress.class);

    /**
     * Shared builder bean; build() creates a new WebClient on each call.
     */
    private final WebClient.Builder webClient;

    @Override
    public Mono<String> notifyWebHook(Object data, String API_URL) {
        log.info(API_URL);
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // retrieve() turns a 4xx or 5xx status into an error signal. An empty body gives an empty
        // Mono, and then the logging step never runs.
        return this.webClient.build().post()
                .uri(API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(data)
                .retrieve()
                .bodyToMono(String.class)
                .flatMap(response -> {
                    log.info("RESPONSE BOTPRESS HTTP BODY: {}", response);
                    return Mono.just(response);
                });
    }
}
