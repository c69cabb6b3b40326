/*
 * Calls a token server and the LHIA API over HTTP. getToken fetches a token with the OAuth2
 * password grant. The send methods take an access token as a bearer header, and getSignOut ends
 * the session with a refresh token. Nothing here caches or refreshes tokens, so the caller must
 * obtain each token and pass it in. Base URLs are read from the Spring Environment on every call,
 * and request objects are flattened into Maps with Jackson before being posted as JSON.
 */
package com.selvevik.marci.client.lhia;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvevik.marci.client.lhia.service.ApiLhiaService;
import com.selvevik.marci.data.keycloak.TokenKeyCloakModel;
import com.selvevik.marci.messenger.data.lhia.RequestQuestionLhia;
import com.selvevik.marci.messenger.data.lhia.ResponseLhia;
import com.selvevik.marci.messenger.data.lhia.ResponseLhiaEvent;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Slf4j
@Data
@Service
@AllArgsConstructor
public class ApiLhia implements ApiLhiaService {

    private final WebClient.Builder webClient;
    private final Environment env;
    /**
     * Used only to turn request objects into Maps before they are sent.
     */
    private final ObjectMapper objectMapper;

    @Override
    public Mono<TokenKeyCloakModel> getToken() {
        String urlKeycloak = this.env.getProperty("lhia.keycloak");
        // A form-encoded password-grant request with fixed username, password and client id
        // fields. The reply maps onto TokenKeyCloakModel, and a non-2xx status surfaces as an
        // error signal.
        return this.webClient.build().post()
                .uri(urlKeycloak+"/token")
                .contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .body(BodyInserters.fromFormData("username", "<USERNAME>")
                        .with("password", "<PASSWORD>")
                        .with("client_id", "<CLIENT_ID>")
                        .with("grant_type", "password"))
                .retrieve()
                .bodyToMono(TokenKeyCloakModel.class);
    }

    @Override
    public Mono<String> getSignOut(String refreshToken) {
        log.warn("CERRANDO LA SESION DEL TOKEN");
        String urlKeycloak = this.env.getProperty("lhia.keycloak");
        // Posts the refresh token, not the access token, with the same client id used for login.
        // The reply body comes back as a String, or as an empty Mono when there is none.
        return this.webClient.build().post()
                .uri(urlKeycloak+"/logout")
                .contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .body(BodyInserters.fromFormData("refresh_token", refreshToken).with("client_id","<CLIENT_ID>"))
                .retrieve()
                .bodyToMono(String.class);
    }

    @Override
    public Mono<ResponseLhia> sendMesssageToLhia(RequestQuestionLhia data, String token) {
        // The property value gets the path appended, so a value ending in "/api" gives
        // ".../api/marcimex/questionV2".
        String API_URL = this.env.getProperty("lhiaMarcimex.api.sendmessages").concat("/marcimex/questionV2");
        log.info(API_URL);
        log.info("REQUEST MESSAGE TO LHIA {}", data);
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(token);
        Map<String, Object> body = new HashMap<>();
        // convertValue goes through the Jackson mappings, so the JSON keys follow how
        // RequestQuestionLhia is serialised. A conversion failure comes back as an error Mono
        // rather than a thrown exception, so callers handle it in the same pipeline.
        try{
            body = objectMapper.convertValue(data, Map.class);
        } catch (IllegalArgumentException e){
            return Mono.error(new RuntimeException("Error converting WebHookModel to Map",e));
        }
        // The prepared JSON and bearer headers are copied into the request. The reply is read as
        // ResponseLhia, and flatMap only logs it and passes it on.
        return this.webClient.build().post()
                .uri(API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(body)
                .retrieve()
                .bodyToMono(ResponseLhia.class)
                .flatMap(response -> {
                    log.info("response lhia {}", response);
                    return Mono.just(response);
                });
    }

    @Override
    public Mono<ResponseLhiaEvent> sendEventToLhia(RequestQuestionLhia data, String token) {
        // Same flow as sendMesssageToLhia, but it posts to the saveActivity path, reads a
        // ResponseLhiaEvent, and reuses the same conversion error message.
        String API_URL = this.env.getProperty("lhiaMarcimex.api.sendmessages").concat("/purchase/saveActivity");
        log.info(API_URL);
        log.info("REQUEST EVENT TO LHIA {}", data);
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(token);
        Map<String, Object> body = new HashMap<>();
        try{
            body = objectMapper.convertValue(data, Map.class);
        } catch (IllegalArgumentException e){
            return Mono.error(new RuntimeException("Error converting WebHookModel to Map",e));
        }
        return this.webClient.build().post()
                .uri(API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(body)
                .retrieve()
                .bodyToMono(ResponseLhiaEvent.class)
                .flatMap(response -> {
                    log.info("response lhia {}", response);
                    return Mono.just(response);
                });
    }
}
