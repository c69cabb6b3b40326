/*
 * Builds one outgoing Messenger message per call and hands it to ApiMessengerService for delivery.
 * Every method follows the same two steps: construct a TextMessengerMessage or
 * GenericTemplateMessengerMessage from the arguments, then map the API response to a 200 response
 * that carries only the returned message id. The only state is the injected API client, and no
 * call depends on another.
 */
package com.selvevik.marci.messenger.service.impl;

import com.selvevik.marci.client.messenger.service.ApiMessengerService;
import com.selvevik.marci.messenger.data.messages.ElementMessenger;
import com.selvevik.marci.messenger.data.messages.GenericTemplateMessengerMessage;
import com.selvevik.marci.messenger.data.messages.TextMessengerMessage;
import com.selvevik.marci.messenger.data.messages.attachments.buttons.ButtonMessenger;
import com.selvevik.marci.messenger.service.MessagesMessengerService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class MessagesMessengerServiceImpl implements MessagesMessengerService {

    private static final Logger log = LoggerFactory.getLogger(MessagesMessengerServiceImpl.class);

    /**
     * Injected client that delivers each built message; it is the class's only collaborator.
     */
    private final ApiMessengerService apiMessengerService;

    @Override
    public Mono<ResponseEntity<String>> sendTextMessage(String recipientId, String text) {
        // This is the only send method that logs, and it logs the full message text at info level.
        log.info("Sending text message to recipientId: {}, text: {}", recipientId, text);
        TextMessengerMessage message = new TextMessengerMessage(recipientId, text);
        // The message id is read from the API response body and wrapped in ResponseEntity.ok. If
        // the API Mono completes empty, the returned Mono is empty too.
        return apiMessengerService.sendMessengerMessage(message).flatMap(it -> {
            return Mono.just(ResponseEntity.ok(it.getBody().getMessageId()));
        });
    }

    @Override
    public Mono<ResponseEntity<String>> sendIndividualFileMessage(String platformIdUser, String type, String url){
        // Calls the three-String constructor of GenericTemplateMessengerMessage. Java picks the
        // overload from the argument types, so this produces a different message shape from the
        // List-based calls below.
        GenericTemplateMessengerMessage message = new GenericTemplateMessengerMessage(platformIdUser, type,url);
        return apiMessengerService.sendMessengerMessage(message).flatMap(it -> {
            return Mono.just(ResponseEntity.ok(it.getBody().getMessageId()));
        });
    }

    @Override
    public Mono<ResponseEntity<String>> sendGenericTemplateMessage(String platformIdUser, List<ElementMessenger> elements) {
        GenericTemplateMessengerMessage message = new GenericTemplateMessengerMessage(platformIdUser, elements);
        return apiMessengerService.sendMessengerMessage(message).flatMap(it -> {
            return Mono.just(ResponseEntity.ok(it.getBody().getMessageId()));
        });
    }

    @Override
    public Mono<ResponseEntity<String>> sendGenericTemplateMessageButtons(String platformIdUser, String eventTittle, List<ButtonMessenger> buttons) {
        // Calls the (String, String, List<ButtonMessenger>) overload, which takes a title and
        // buttons. It is distinct from the elements-only constructor used in
        // sendGenericTemplateMessage.
        GenericTemplateMessengerMessage message = new GenericTemplateMessengerMessage(platformIdUser, eventTittle, buttons);
        return apiMessengerService.sendMessengerMessage(message).flatMap(it -> {
            return Mono.just(ResponseEntity.ok(it.getBody().getMessageId()));
        });
    }

    /**
     * Constructor injection is what allows apiMessengerService to be final.
     */
    public MessagesMessengerServiceImpl(final ApiMessengerService apiMessengerService){
        this.apiMessengerService = apiMessengerService;
    }
}
