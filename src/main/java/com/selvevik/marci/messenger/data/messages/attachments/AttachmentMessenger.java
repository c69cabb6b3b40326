/*
 * Pairs an attachment type string with its payload, which can be any PayloadMessageMessenger, such
 * as a template or a file.
 */
package com.selvevik.marci.messenger.data.messages.attachments;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.selvevik.marci.messenger.data.messages.attachments.payload.PayloadMessageMessenger;
import lombok.AllArgsConstructor;
import lombok.Data;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@AllArgsConstructor
public class AttachmentMessenger {
    private String type;
    private PayloadMessageMessenger payload;
}
