/*
 * Stores conversation messages and reads them back: saving single items from webhook entries or
 * flow requests, resolving sender names, looking up replied-to text, paging one user's history,
 * and producing per-day and per-role counts over a date range. Every result is reactive. The
 * saving methods complete empty once the work is done.
 */
package com.selvevik.marci.service;

import com.selvevik.marci.Documents.HistoryConversationItem;
import com.selvevik.marci.client.lhiaflow.LhiaFlowRequest;
import com.selvevik.marci.data.conversation.PagedResponse;
import com.selvevik.marci.messenger.data.messages.extractData.ExtractDataEntry;

import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface HistoryConversationItemService {

    Mono<String> getMessageByMetaId(String metaId);

    Mono<Void> saveConversationFromWebhookMessenger(ExtractDataEntry dataEntry, String statusConversation);

    Mono<String> extractMessageFromDataEntry(ExtractDataEntry dataEntry);

    Mono<String> getNameFromApiMeta(String conversationId);

    Mono<Void> save(HistoryConversationItem historyConversationItem);

    /**
     * In the implementation, page is zero-based and sorting is on createdAt. Only "desc", in any
     * case, gives newest first; every other value gives ascending order.
     */
    Mono<PagedResponse<HistoryConversationItem>> getHistoryConversationItems(int page, int size, String sortDirection, String idPlatform);

    Flux<Map<String, Object>> getMessagesCountByDay(String startDateParam, String endDateParam);

    Mono<Map<String, Object>> getReportInformationConversations(String startDateParam, String endDateParam);

    Mono<Void> saveHistoryConversations(LhiaFlowRequest messageModel, String rol);
}
