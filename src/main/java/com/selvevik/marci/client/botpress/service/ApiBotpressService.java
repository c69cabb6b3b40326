/*
 * Contract for posting a payload as JSON to a given URL and getting the reply body back.
 */
package com.selvevik.marci.client.botpress.service;

import reactor.core.publisher.Mono;

public interface ApiBotpressService {
    Mono<String> notifyWebHook(Object data, String API_URL);
}
