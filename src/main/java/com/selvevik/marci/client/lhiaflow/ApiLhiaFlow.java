/*
 * Posts a LhiaFlowRequest as JSON to the URL in the lhiaflow.api.sendmessages property and hands
 * back the raw response text. Jackson first turns the request into a Map, so the body carries the
 * fields Jackson would write for the object.
 */
package com.selvevik.marci.client.lhiaflow;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvevik.marci.client.lhiaflow.service.ApiLhiaFLowService;

import java.util.HashMap;
import java.util.Map;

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
public class ApiLhiaFlow implements ApiLhiaFLowService {

    private final WebClient.Builder webClient;
    private final Environment env;
    private final ObjectMapper objectMapper;

    @Override
    public Mono<String> sendMesssageToAsesor(LhiaFlowRequest data) {
        log.info("CONNECTING TO ASSESOR {}", data);

        // Obtener la URL de la API
        String API_URL = env.getProperty("lhiaflow.api.sendmessages");
        log.info(API_URL);

        // Configuración de encabezados
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Convertir la solicitud a un mapa
        Map<String, Object> body = new HashMap<>();
        try {
            // A request Jackson cannot convert ends here as an error signal in the returned Mono,
            // not as an exception thrown to the caller.
            body = objectMapper.convertValue(data, Map.class);
        } catch (IllegalArgumentException e) {
            return Mono.error(new RuntimeException("Error converting WebHookModel to Map", e));
        }

        // Unlike the other clients, retrieve() is used directly, so a non-2xx status arrives as a
        // WebClientResponseException error rather than as an empty result.
        return webClient.build()
                .post()
                .uri(API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(body)
                .retrieve()
                .bodyToMono(String.class)
                .flatMap(response -> {
                    log.info("response webhook {}", response);
                    return Mono.just(response);
                });
    }
}
