/*
 * A button whose type is fixed to the postback value of MessengerButonTypeEnum and which carries a
 * payload string. Equality also compares the parent's type and title.
 */
package com.selvevik.marci.messenger.data.messages.attachments.buttons;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.selvevik.marci.messenger.utils.MessengerButonTypeEnum;
import lombok.Data;
import lombok.EqualsAndHashCode;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@EqualsAndHashCode(callSuper = true)
public class PostbackButtonMessenger extends ButtonMessenger {
    private String payload;

    public PostbackButtonMessenger(String title, String payload) {
        super(MessengerButonTypeEnum.POSTBACK.getType(), title);
        this.payload = payload;
    }
}
