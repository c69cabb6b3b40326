/*
 * Models one messaging event read from a webhook: sender, recipient, time, and fields for a
 * message and a postback.
 */
package com.selvevik.marci.messenger.data.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.selvevik.marci.messenger.data.messages.UserMessenger;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@EqualsAndHashCode
@ToString
public class MessagingMessenger {
    private UserMessenger sender;
    private UserMessenger recipient;
    /**
     * A primitive long, so it reads as 0 when absent and, unlike the object fields, is always
     * written out despite NON_NULL.
     */
    private long timestamp;
    private MessageMessenger message;
    private PostbackMessenger postback;
}
