/*
 * Exposes two endpoints under /ms: one stores a migrated conversation history and one returns a
 * Messenger user's display name. Both delegate to services and only shape the HTTP reply.
 */
package com.selvevik.marci.controller;

import com.selvevik.marci.client.messenger.data.FacebookUserInfo;
import com.selvevik.marci.client.messenger.service.ApiMessengerService;
import com.selvevik.marci.data.history.HistoryConversationDTO;
import com.selvevik.marci.service.HistoryConversationService;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/ms")
@Slf4j
@Data
@AllArgsConstructor
public class ApiKeyConversationController {

    private final HistoryConversationService historyConversationService;
    private final ApiMessengerService apiMessengerService;

    @PostMapping("/history-conversation/migrate-conversation")
    public Mono<ResponseEntity<Void>> saveMigrateConversation(
            @RequestBody HistoryConversationDTO dataResponse) {
        // then() waits for the save to finish and drops its result, so 200 is sent only after
        // saving completes.
        return historyConversationService.saveHistoryMigrate(dataResponse)
                .then(Mono.just(new ResponseEntity<Void>(HttpStatus.OK)))
                .onErrorResume(e -> {
                    log.error("Error durante la migración", e);
                    return Mono.just(new ResponseEntity<Void>(HttpStatus.INTERNAL_SERVER_ERROR));
                });
    }

    @GetMapping("/webhook/get-user-name/{userId}")
    public Mono<Map<String, Object>> getUserName(@PathVariable String userId) {
        // A fresh map for each request, filled inside the flatMap with the single key name.
        Map<String, Object> response = new HashMap<>();
        // Only the name field is requested. When the lookup fails, getFacebookUserInfo substitutes
        // its placeholder user, so this still answers with a name value.
        return apiMessengerService.getFacebookUserInfo(userId, "name")
                .flatMap(user -> {
                    FacebookUserInfo body = user.getBody();
                    response.put("name", body.getName());
                    return Mono.just(response);
                });
    }

}
