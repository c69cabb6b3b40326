/*
 * Request body that names a conversation and an event to apply to its state, plus a callback id, a
 * nick and an initial message.
 */
package com.selvevik.marci.data.conversation.state;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class UpdateStateConversationRequest {
    private String conversationId;
    private String event;
    private String callbackId;
    private String nick;
    private String initialMessage;
}
