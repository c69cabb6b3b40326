/*
 * Declares the reactive operations for sending a user a Messenger message: plain text, a generic
 * template built from elements, a template with a title and buttons, or a single file by type and
 * URL. In the implementation shown, each call completes with a 200 response whose body is the sent
 * message's id.
 */
package com.selvevik.marci.messenger.service;

import com.selvevik.marci.messenger.data.messages.ElementMessenger;
import com.selvevik.marci.messenger.data.messages.attachments.buttons.ButtonMessenger;

import java.util.List;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

public interface MessagesMessengerService {

    public Mono<ResponseEntity<String>> sendTextMessage(String recipientId, String text);

    public Mono<ResponseEntity<String>> sendGenericTemplateMessage(String platformIdUser,List<ElementMessenger> elements);

    public Mono<ResponseEntity<String>> sendGenericTemplateMessageButtons(String platformIdUser, String eventTittle, List<ButtonMessenger> buttons);

    public Mono<ResponseEntity<String>> sendIndividualFileMessage(String platformIdUser, String type, String url);

}
