/*
 * A button whose type is fixed to the web-url value of MessengerButonTypeEnum and which carries
 * the url it opens. Equality also compares the parent's type and title.
 */
package com.selvevik.marci.messenger.data.messages.attachments.buttons;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.selvevik.marci.messenger.utils.MessengerButonTypeEnum;
import lombok.Data;
import lombok.EqualsAndHashCode;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@EqualsAndHashCode(callSuper = true)
public class WebUrlButtonMessenger extends ButtonMessenger {
    private String url;

    public WebUrlButtonMessenger(String title, String url) {
        super(MessengerButonTypeEnum.WEB_URL.getType(), title);
        this.url = url;
    }
}
