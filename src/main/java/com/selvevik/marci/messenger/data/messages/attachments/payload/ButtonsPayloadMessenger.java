/*
 * A button template payload made of a prompt text and the buttons shown under it.
 */
package com.selvevik.marci.messenger.data.messages.attachments.payload;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.selvevik.marci.messenger.data.messages.attachments.buttons.ButtonMessenger;
import com.selvevik.marci.messenger.utils.PayloadMessageTypeEnum;
import lombok.Data;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
public class ButtonsPayloadMessenger implements PayloadMessageMessenger {
    /**
     * The field initializer runs before the constructor body, so every instance reports the BUTTON
     * template type under template_type even though the constructor never sets it.
     */
    @JsonProperty("template_type")
    private String templateType = PayloadMessageTypeEnum.BUTTON.getType();
    private String text;
    private List<ButtonMessenger> buttons;

    public ButtonsPayloadMessenger(String text, List<ButtonMessenger> buttons) {
        this.text = text;
        this.buttons = buttons;
    }
}
