/*
 * Sends a LhiaFlowRequest onward and gives back the reply body as text.
 */
package com.selvevik.marci.client.lhiaflow.service;

import com.selvevik.marci.client.lhiaflow.LhiaFlowRequest;

import reactor.core.publisher.Mono;

public interface ApiLhiaFLowService {

    Mono<String> sendMesssageToAsesor(LhiaFlowRequest data);

}
