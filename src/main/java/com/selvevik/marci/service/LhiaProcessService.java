/*
 * One reactive operation that forwards a webhook data entry to the Lhia flow.
 */
package com.selvevik.marci.service;

import com.selvevik.marci.messenger.data.messages.extractData.ExtractDataEntry;

import reactor.core.publisher.Mono;

public interface LhiaProcessService {

    Mono<Void> sendMessageLhiaSwitch(ExtractDataEntry dataEntry);

}
