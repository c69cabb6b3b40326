/*
 * The message part of a messaging event: its mid, its text, and the reply_to object mapped to
 * replyTo. Unknown fields are ignored.
 */
package com.selvevik.marci.messenger.data.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class MessageMessenger {
    private String mid;
    private String text;
    @JsonProperty("reply_to")
    private ReplyToMessenger replyTo;
}
