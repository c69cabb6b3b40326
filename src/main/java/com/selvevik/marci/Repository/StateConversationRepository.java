/*
 * Reactive MongoDB access to conversation state, keyed by the conversationId field rather than by
 * the document id.
 */
package com.selvevik.marci.Repository;

import com.selvevik.marci.Documents.StateConversation;

import org.springframework.data.mongodb.repository.Query;
import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Mono;

public interface StateConversationRepository
    extends ReactiveMongoRepository<StateConversation, String> {
  Mono<StateConversation> findByConversationId(String conversationId);

  Mono<Boolean> existsByConversationId(String conversationId);

  /**
   * The fields projection returns partial documents: apart from the id, only stateConversation is
   * filled and the other fields stay null.
   */
  @Query(
      value = "{ 'conversationId' : ?0 }",
      fields = "{ 'stateConversation' : 1 }"
  )
  Mono<StateConversation> findStateConversationByConversationId(String conversationId);

  /**
   * Same filter, but only callbackId is loaded.
   */
  @Query(
      value = "{ 'conversationId' : ?0 }",
      fields = "{ 'callbackId' : 1 }"
  )
  Mono<StateConversation> getCallbackByConversationId(String conversationId);

}
