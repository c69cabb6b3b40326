/*
 * A MongoDB document, in the collection named after the class, that records one conversation's
 * current mode, an optional callback id, an active flag and when the record last changed.
 */
package com.selvevik.marci.Documents;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The mode of one conversation (NORMAL, LHIA, ASESOR, THINKAGENT...) and its advisor callback.
 */
@Document
@Data
@AllArgsConstructor
@NoArgsConstructor
public class StateConversation {

  @Id
  private String id;

  private String conversationId;

  private String stateConversation;

  private String callbackId;

  private Boolean active;

  private LocalDateTime updatedAt;

  /**
   * Delegates with a null callbackId, so a record built this way stores no advisor callback.
   */
  public StateConversation(String conversationId, String stateConversation) {
    this(conversationId, stateConversation, null);
  }

  /**
   * A new record always starts active with updatedAt set to now, and its id stays null until
   * MongoDB assigns one on save.
   */
  public StateConversation(String conversationId, String stateConversation, String callbackId) {
    this.conversationId = conversationId;
    this.stateConversation = stateConversation;
    this.callbackId = callbackId;
    this.active = true;
    this.updatedAt = LocalDateTime.now();
  }
}
