/*
 * Declares the reactive calls to the Lhia service: sending a question as a message or as an event
 * with an access token, obtaining a Keycloak token, and signing out with a refresh token.
 */
package com.selvevik.marci.client.lhia.service;

import com.selvevik.marci.data.keycloak.TokenKeyCloakModel;
import com.selvevik.marci.messenger.data.lhia.RequestQuestionLhia;
import com.selvevik.marci.messenger.data.lhia.ResponseLhia;
import com.selvevik.marci.messenger.data.lhia.ResponseLhiaEvent;

import reactor.core.publisher.Mono;

public interface ApiLhiaService {

       Mono<ResponseLhia> sendMesssageToLhia(RequestQuestionLhia data, String token);

       Mono<ResponseLhiaEvent> sendEventToLhia(RequestQuestionLhia data, String token);

       Mono<TokenKeyCloakModel> getToken();

       Mono<String> getSignOut(String refreshToken);

}
