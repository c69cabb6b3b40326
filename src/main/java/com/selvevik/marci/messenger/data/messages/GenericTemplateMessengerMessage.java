/*
 * Builds outbound template messages for one recipient. Each constructor passes the recipient to
 * the base class as a UserMessenger. It turns its inputs into a payload through
 * PayloadFactoryMessenger, wraps that payload in an attachment and stores it as the message
 * content. Jackson leaves null fields out when writing and skips unknown keys when reading.
 */
package com.selvevik.marci.messenger.data.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.selvevik.marci.messenger.data.messages.attachments.AttachmentMessenger;
import com.selvevik.marci.messenger.data.messages.attachments.buttons.ButtonMessenger;
import com.selvevik.marci.messenger.data.messages.attachments.payload.PayloadMessageMessenger;
import com.selvevik.marci.messenger.data.messages.attachments.payload.factory.PayloadFactoryMessenger;
import com.selvevik.marci.messenger.utils.AttachmentTypeMessengerEnum;
import com.selvevik.marci.messenger.utils.PayloadMessageTypeEnum;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@EqualsAndHashCode(callSuper = false)
public class GenericTemplateMessengerMessage extends BaseMessengerMessage {
    private GenericTemplateContent message;

    /**
     * Generic template: the GENERIC type string must lowercase to the factory's "generic" case, or
     * the factory throws IllegalArgumentException. No body title applies, so null is passed.
     */
    public GenericTemplateMessengerMessage(String recipientId, List<ElementMessenger> elements) {
        super(new UserMessenger(recipientId));
        PayloadMessageMessenger payload = PayloadFactoryMessenger.createPayload(
                PayloadMessageTypeEnum.GENERIC.getType(), null, elements);

        AttachmentMessenger attachment = new AttachmentMessenger(AttachmentTypeMessengerEnum.TEMPLATE.getType(),
                payload);
        this.message = new GenericTemplateContent(attachment);
    }

    /**
     * Button template: tittleEvent becomes the factory's body title for the buttons payload, and
     * the BUTTON type string must lowercase to "button".
     */
    public GenericTemplateMessengerMessage(
            String recipientId,
            String tittleEvent,
            List<ButtonMessenger> elements) {
        super(new UserMessenger(recipientId));
        PayloadMessageMessenger payload = PayloadFactoryMessenger.createPayload(
                PayloadMessageTypeEnum.BUTTON.getType(), tittleEvent, elements);

        AttachmentMessenger attachment = new AttachmentMessenger(AttachmentTypeMessengerEnum.TEMPLATE.getType(),
                payload);
        this.message = new GenericTemplateContent(attachment);
    }

    /**
     * File attachment: type is used as the attachment type as given, not TEMPLATE. The factory
     * ignores type and builds the payload from url with isReusable set to false.
     */
    public GenericTemplateMessengerMessage(
            String recipientId,
            String type,
            String url) {
        super(new UserMessenger(recipientId));
        PayloadMessageMessenger payload = PayloadFactoryMessenger.createIndividualPayload(type, url, false);

        AttachmentMessenger attachment = new AttachmentMessenger(type, payload);
        this.message = new GenericTemplateContent(attachment);
    }

}
