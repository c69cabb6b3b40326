/*
 * Reactive queries over conversation records keyed by idPlatform, with paged listing and pattern
 * search.
 */
package com.selvevik.marci.Repository;

import com.selvevik.marci.Documents.HistoryConversation;

import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface HistoryConversationRepository
    extends ReactiveMongoRepository<HistoryConversation, String> {

  Mono<HistoryConversation> findByIdPlatform(String idPlatform);

  @Query("{}")
  Flux<HistoryConversation> findAllBy(Pageable pageable);

  /**
   * The argument is read as a regular expression, and the count below uses the same match, so the
   * two give a page and its total.
   */
  Flux<HistoryConversation> findByIdPlatformRegex(String idPlatform, Pageable pageable);

  Mono<Long> countByIdPlatformRegex(String idPlatform);
}
