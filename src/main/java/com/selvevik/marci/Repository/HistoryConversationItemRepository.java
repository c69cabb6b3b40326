/*
 * Reactive queries over stored chat messages: a paged lookup and a count per idPlatform, and a
 * single lookup by messageMetaId.
 */
package com.selvevik.marci.Repository;

import com.selvevik.marci.Documents.HistoryConversationItem;

import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface HistoryConversationItemRepository
    extends ReactiveMongoRepository<HistoryConversationItem, String> {

  @Query("{ 'idPlatform': ?0 }")
  Flux<HistoryConversationItem> findAllByIdPlatform(String idPlatform, Pageable pageable);

  Mono<Long> countByIdPlatform(String idPlatform);

  /**
   * Yields an error rather than a value if more than one item shares the messageMetaId.
   */
  Mono<HistoryConversationItem> findByMessageMetaId(String messageMetaId);
}
