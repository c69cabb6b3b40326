/*
 * Holds the fields taken from one incoming message: the sender and recipient ids, the message id,
 * its text, the id it replies to and any attached files. Null fields are left out, and unknown
 * fields are ignored.
 */
package com.selvevik.marci.messenger.data.messages.extractData;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * One webhook messaging item, flattened by Utils.mapToMessagingMessenger.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MessageData {
    private String senderId;
    private String recipientId;
    private String messageId;
    private String message;
    private String replyTo;
    private List<MediaFileType> files;
}
