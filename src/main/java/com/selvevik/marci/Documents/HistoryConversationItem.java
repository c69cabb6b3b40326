/*
 * Describes one stored chat message for a MongoDB collection, with its platform, sender nick,
 * role, text, mode and creation time. Instances come from the hand-written constructors or the
 * static factory, and each stamps createdAt with the local clock unless a time is passed in.
 * Lombok supplies the accessors plus the empty and all-field constructors.
 */
package com.selvevik.marci.Documents;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "history_conversation_item")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class HistoryConversationItem {

  /**
   * The conversationId field is the document key, and no constructor here sets it, so saving a new
   * item leaves key generation to MongoDB.
   */
  @Id
  private String conversationId;
  private String messageMetaId;

  private String idPlatform;

  private String platform;

  private String nick;

  private String message;

  private String type;

  private String rol;

  private String messageTypeMode;

  private LocalDateTime createdAt;

  public HistoryConversationItem(
      String idPlatform,
      String platform,
      String messageMetaId,
      String message,
      String rol,
      String messageTypeMode,
      String nick) {
    this.idPlatform = idPlatform;
    this.platform = platform;
    this.messageMetaId = messageMetaId;
    this.message = message;
    // Type is fixed to "text" in every constructor; only the factory below takes a different
    // value.
    this.type = "text";
    this.rol = rol;
    this.messageTypeMode = messageTypeMode;
    this.createdAt = LocalDateTime.now();
    this.nick = nick;
  }

  /**
   * Unlike the constructors, this leaves messageMetaId null and takes the type from typeMessage.
   */
  public static HistoryConversationItem createNewRegisterForTSA(
      String idPlatform,
      String platform,
      String message,
      String rol,
      String messageTypeMode,
      String nick,
      String typeMessage) {
    var item = new HistoryConversationItem();
    item.setIdPlatform(idPlatform);
    item.setPlatform(platform);
    item.setMessage(message);
    item.setType(typeMessage);
    item.setRol(rol);
    item.setMessageTypeMode(messageTypeMode);
    item.setNick(nick);
    item.setCreatedAt(LocalDateTime.now());
    return item;
  }

  public HistoryConversationItem(
      String idPlatform,
      String platform,
      String messageMetaId,
      String message,
      String rol,
      String messageTypeMode) {
    this.idPlatform = idPlatform;
    this.platform = platform;
    this.messageMetaId = messageMetaId;
    this.message = message;
    this.type = "text";
    this.rol = rol;
    this.messageTypeMode = messageTypeMode;
    this.createdAt = LocalDateTime.now();
    this.nick = null;
  }

  /**
   * Keeps the caller's createdAt rather than the current time, and leaves messageMetaId null.
   */
  public HistoryConversationItem(
      String idPlatform,
      String platform,
      String message,
      String rol,
      String messageTypeMode,
      String nick,
      LocalDateTime createdAt) {
    this.idPlatform = idPlatform;
    this.platform = platform;
    this.message = message;
    this.rol = rol;
    this.messageTypeMode = messageTypeMode;
    this.nick = nick;
    this.createdAt = createdAt;
    this.type = "text";
  }
}
