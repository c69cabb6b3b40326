/*
 * A MongoDB document in the history_conversation collection that holds one conversation's platform
 * id, nick and platform, along with the time it was last touched.
 */
package com.selvevik.marci.Documents;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One record per conversation (idPlatform), listed by updatedAt.
 */
@Document(collection = "history_conversation")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class HistoryConversation {

  @Id
  private String id;

  private String idPlatform;

  private String nick;

  private String platform;

  private LocalDateTime updatedAt;

  /**
   * Leaves id null so MongoDB assigns one on insert, and sets updatedAt from the local clock when
   * the object is built.
   */
  public HistoryConversation(String idPlatform, String nick, String platform) {
    this.idPlatform = idPlatform;
    this.nick = nick;
    this.platform = platform;
    this.updatedAt = LocalDateTime.now();
  }
}
