/*
 * Runs a prepared WebClient request and maps its outcome to a Mono of ResponseEntity, logging
 * under a label the caller supplies.
 */
package com.selvevik.marci.client.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

public class WebClientUtils {

    private static final Logger log = LoggerFactory.getLogger(WebClientUtils.class);

    public static <T> Mono<ResponseEntity<T>> handleWebClientResponse(
            WebClient.RequestHeadersSpec<?> requestSpec,
            Class<T> responseType,
            String logContext
    ) {
        return requestSpec
                .exchangeToMono(response -> {
                    // Only 2xx replies produce a value; the body is decoded into responseType and
                    // kept together with status and headers.
                    if (response.statusCode().is2xxSuccessful()) {
                        return response.toEntity(responseType)
                                .doOnSuccess(res -> log.info("{} - Success!", logContext));
                    } else {
                        // A non-2xx body is read as text just for the log. An error reply with no
                        // body makes bodyToMono emit nothing, so the result completes empty
                        // without this log line.
                        return response.bodyToMono(String.class)
                                .flatMap(errorBody -> {
                                    log.error("{} - Error response. Status: {}, Body: {}",
                                            logContext, response.statusCode(), errorBody);
                                    return Mono.empty();
                                });
                    }
                })
                .onErrorResume(error -> {
                    log.error("{} - Exception: ", logContext, error);
                    return Mono.empty();
                });
    }
}
