package com.selvevik.marci.messenger.data.messages.attachments.buttons;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A template button; its type is one of MessengerButonTypeEnum.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@AllArgsConstructor
public abstract class ButtonMessenger {
    private String type;
    private String title;
}
