/*
 * Forwards a message to the TSA API as JSON after stamping it with the configured callback URL and
 * the Messenger channel. The endpoint, token and header name all come from tsa.api.* properties,
 * and the call runs through WebClientUtils.
 */
package com.selvevik.marci.client.tsa.service;

import com.selvevik.marci.client.tsa.TsaApiService;
import com.selvevik.marci.client.utils.WebClientUtils;
import com.selvevik.marci.data.tsa.RequestMessageModel;
import com.selvevik.marci.utils.PlatformEnum;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
@Slf4j
public class TsaApiServiceImple implements TsaApiService {

    private final WebClient.Builder webClient;
    private final Environment env;

    @Override
    public Mono<String> sendMesssageToAsesor(RequestMessageModel data, String callbackId) {
        // These setters change the caller's object, so after this call its callbackUrl and channel
        // hold the configured values whatever they held before.
        data.setCallbackUrl(env.getProperty("tsa.api.callback.url"));
        data.setChannel(PlatformEnum.MESSENGER.getPlatform());
        String token = env.getProperty("tsa.api.token");
        String headerName = env.getProperty("tsa.api.header");

        // Obtener la URL de la API
        String API_URL = env.getProperty("tsa.api.url.messages").replace("{channel}", callbackId);
        log.info(API_URL);

        // Configuración de encabezados
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The token goes in a header whose name comes from configuration, not in a standard
        // Authorization header.
        headers.add(headerName, token);

        log.info("CONNECTING TO TSA {}", data);
        return WebClientUtils.handleWebClientResponse(webClient.build()
                .post()
                .uri(API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(data), String.class, "Messagen sent tsa")
                .flatMap(res -> {
                    // The result is empty when WebClientUtils swallowed an error, so callers see
                    // no value instead of a failure. A success without a body gives "".
                    return Mono.just(res.getBody() != null ? res.getBody() : "");
                });
    }
}
