/*
 * Wraps a single attachment as the message body of a template send, with Lombok supplying
 * accessors, equality and toString.
 */
package com.selvevik.marci.messenger.data.messages;

import com.selvevik.marci.messenger.data.messages.attachments.AttachmentMessenger;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode
class GenericTemplateContent {
    private AttachmentMessenger attachment;

    public GenericTemplateContent(AttachmentMessenger attachment) {
        this.attachment = attachment;
    }
}
