/*
 * Builds the body of a plain text send: the recipient inherited from the base message, plus a
 * message object that wraps the text.
 */
package com.selvevik.marci.messenger.data.messages;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * {"recipient":{"id":…},"message":{"text":…}}
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@EqualsAndHashCode(callSuper = false)
public class TextMessengerMessage extends BaseMessengerMessage {
    private TextContent message;

    /**
     * Wraps the id in a UserMessenger and the text in a TextContent, while the base constructor
     * fixes the message kind as RESPONSE.
     */
    public TextMessengerMessage(String recipientId, String text) {
        super(new UserMessenger(recipientId));
        this.message = new TextContent(text);
    }

    @Data
    @AllArgsConstructor
    public static class TextContent {
        private String text;
    }
}
