/*
 * Moves messages between Messenger and the TSA side in three ways: a webhook entry to TSA, a TSA
 * request back to Messenger, and a Lhia conversation redirected to TSA.
 */
package com.selvevik.marci.service;

import com.selvevik.marci.data.tsa.RequestMessageModel;
import com.selvevik.marci.messenger.data.messages.extractData.ExtractDataEntry;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

public interface ThinkAgentService {

    Mono<ResponseEntity<String>> sendMessageToTAS(ExtractDataEntry dataEntry);

    Mono<ResponseEntity<String>> sendMessageToMessengerFromTSA(RequestMessageModel requestMessageModel);

    Mono<ResponseEntity<String>> redirectLhiaConversationToTSA(RequestMessageModel requestMessageModel);

}
