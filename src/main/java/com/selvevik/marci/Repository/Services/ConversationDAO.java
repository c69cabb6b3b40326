/*
 * Puts the conversation-state and conversation-history repositories behind one service, turning
 * whole records into single fields where only a status, nick or callback id is needed. Lookups
 * return a lazy Mono that is empty when no record matches.
 */
package com.selvevik.marci.Repository.Services;

import com.selvevik.marci.Documents.HistoryConversation;
import com.selvevik.marci.Documents.StateConversation;
import com.selvevik.marci.Repository.HistoryConversationRepository;
import com.selvevik.marci.Repository.StateConversationRepository;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class ConversationDAO {

  private final StateConversationRepository stateConversationRepository;
  private final HistoryConversationRepository historyConversationRepository;

  /**
   * Relies on a projection query, so only the stateConversation field is read from the store.
   */
  public Mono<String> getStatusConversationByConversationId(String conversationId) {
    return stateConversationRepository
        .findStateConversationByConversationId(conversationId)
        .map(StateConversation::getStateConversation);
  }

  /**
   * Reads the history collection, using the conversation id as the idPlatform value.
   */
  public Mono<String> getNameByConversationId(String conversationId) {
    return
        historyConversationRepository
            .findByIdPlatform(conversationId)
            .map(HistoryConversation::getNick);
  }

  public Mono<String> getCallbackByConversationId(String conversationId) {
    return stateConversationRepository.getCallbackByConversationId(conversationId)
        .map(StateConversation::getCallbackId);
  }

  public Mono<Boolean> existsByConversationId(String conversationId) {
    return stateConversationRepository.existsByConversationId(conversationId);
  }

  public Mono<StateConversation> findByConversationId(String conversationId) {
    return stateConversationRepository.findByConversationId(conversationId);
  }

  /**
   * Inserts or replaces the record, depending on whether its id is already stored.
   */
  public Mono<StateConversation> save(StateConversation stateConversation) {
    return stateConversationRepository.save(stateConversation);
  }
}
