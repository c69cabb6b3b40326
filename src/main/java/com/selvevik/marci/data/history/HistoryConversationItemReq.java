/*
 * Request body for one history item: the conversation and platform it belongs to, its text, role,
 * message mode and nick, and its creation time as a string.
 */
package com.selvevik.marci.data.history;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * createdAt is given as "dd-MM-yyyy HH:mm:ss".
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class HistoryConversationItemReq {

    private String idPlatform;
    private String platform;
    private String message;
    private String rol;
    private String messageTypeMode;
    private String nick;
    private String createdAt;
}
