/*
 * Reads and changes the stored state of a conversation keyed by conversation id: its status, its
 * callback id, and a nick with an initial message. The mutating operations return Mono<Void>,
 * except updateConversation, which emits the updated StateConversation.
 */
package com.selvevik.marci.service;

import com.selvevik.marci.Documents.StateConversation;
import com.selvevik.marci.messenger.data.messages.extractData.ExtractDataEntry;

import reactor.core.publisher.Mono;

public interface StateConversationService {

    Mono<String> validateConversationAndGetStatusConversation(ExtractDataEntry dataEntry);

    Mono<String> getStatusCoonversation(String conversation);

    Mono<String> getCallbackIdFromConversationId(String conversation);

    Mono<StateConversation> updateConversation(String conversationId, String estado, String callbackId);

    Mono<Void> validateAndUpdateChat(String conversationId, String status, String callbackId);

    Mono<Void> updateStateConversation(String conversationId, String status, String callbackId, String nick, String initialMessage);

    Mono<Void> updateStateByConversationId(String conversationId, String status);
}
