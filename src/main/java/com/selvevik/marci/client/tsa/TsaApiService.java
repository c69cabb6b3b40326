/*
 * Forwards a RequestMessageModel to TSA under a callback id and gives back the reply text.
 */
package com.selvevik.marci.client.tsa;

import com.selvevik.marci.data.tsa.RequestMessageModel;

import reactor.core.publisher.Mono;

public interface TsaApiService {

    Mono<String> sendMesssageToAsesor(RequestMessageModel data, String callbackId);

}
