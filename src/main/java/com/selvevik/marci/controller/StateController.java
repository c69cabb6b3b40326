/*
 * Accepts POST /ms/state/updateStateConversation and forwards a conversation state change to
 * StateConversationService. It fills defaults for the optional fields first, rejects the request
 * if conversationId or event is missing, and answers 200 only after the service call completes.
 */
package com.selvevik.marci.controller;

import com.selvevik.marci.data.conversation.state.UpdateStateConversationRequest;
import com.selvevik.marci.service.StateConversationService;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@AllArgsConstructor
@RequestMapping("/ms/state")
@Data
@Slf4j
public class StateController {

    private final StateConversationService stateConversationService;

    private final Environment env;

    @PostMapping("/updateStateConversation")
    public Mono<ResponseEntity<Void>> updateStateConversation(
            @RequestBody UpdateStateConversationRequest request
    ) {
        log.info("Conversation Update {}", request);
        String conversationId = request.getConversationId();
        String event = request.getEvent();
        // A missing callbackId falls back to the tsa.canal.callback.atencion property, so callers
        // can leave it out for the default channel.
        String callbackId = request.getCallbackId() != null ? request.getCallbackId() : env.getProperty("tsa.canal.callback.atencion");
        // A missing nick becomes the literal "N/A" rather than null before it reaches the service.
        String nick = request.getNick() != null ? request.getNick() : "N/A";


        // The defaults above are only for optional fields; conversationId and event have none, so
        // either one being null gives 400 with an empty body.
        if (conversationId == null || event == null ) {
            return Mono.just(ResponseEntity.badRequest().build());
        }

        // then() drops the service's result and waits for it to finish, so the 200 is sent only on
        // success; an error from the service reaches the caller instead.
        return stateConversationService
                .updateStateConversation(conversationId, event, callbackId,nick, request.getInitialMessage())
                .then(Mono.just(ResponseEntity.ok().build()));
    }
}
