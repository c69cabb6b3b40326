package com.selvevik.marci.messenger.data.messages;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A Send API body: its recipient, sent as a RESPONSE.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@EqualsAndHashCode(callSuper = false)
public class BaseMessengerMessage extends MessageMessengerModel {
    private UserMessenger recipient;

    public BaseMessengerMessage(UserMessenger recipient) {
        super("RESPONSE");
        this.recipient = recipient;
    }
}
