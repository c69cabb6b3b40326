/*
 * Lets a caller post any Messenger message payload and look up chosen fields of a Facebook user,
 * each call returning the full HTTP response entity reactively.
 */
package com.selvevik.marci.client.messenger.service;

import com.selvevik.marci.client.messenger.data.FacebookUserInfo;
import com.selvevik.marci.client.messenger.data.MetaResponseMessage;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

public interface ApiMessengerService {

    Mono<ResponseEntity<MetaResponseMessage>> sendMessengerMessage(Object req);
    Mono<ResponseEntity<FacebookUserInfo>> getFacebookUserInfo(String userId, String fields);

}
