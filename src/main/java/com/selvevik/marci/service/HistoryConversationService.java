/*
 * Conversation-level records, each keyed by a platform id. The shown item service calls save with
 * the platform id, nick and platform after every item it stores. It also uses
 * getNameFromConversation first when looking for a nick, and falls back to the Meta API when that
 * lookup comes back empty.
 */
package com.selvevik.marci.service;

import com.selvevik.marci.Documents.HistoryConversation;
import com.selvevik.marci.Documents.HistoryConversationItem;
import com.selvevik.marci.data.conversation.PagedResponse;
import com.selvevik.marci.data.history.HistoryConversationDTO;

import java.util.List;

import reactor.core.publisher.Mono;

public interface HistoryConversationService {

    Mono<String> getNameFromConversation(String platformId);

    Mono<Void> save(HistoryConversation historyConversation);

    Mono<Void> saveListConversation(List<HistoryConversationItem> listConversation);

    Mono<Void> saveHistoryMigrate(HistoryConversationDTO historyConversationDto);

    Mono<PagedResponse<HistoryConversation>> getHistoryConversations(int page, int size, String sortDirection, String idPlatform);
}
