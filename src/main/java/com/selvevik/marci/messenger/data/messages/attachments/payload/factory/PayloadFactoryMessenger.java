/*
 * Builds payload objects for outbound attachments. createPayload picks a template payload by type
 * and casts the untyped content to the list that payload expects. createIndividualPayload builds a
 * file payload from a URL.
 */
package com.selvevik.marci.messenger.data.messages.attachments.payload.factory;

import com.selvevik.marci.messenger.data.messages.ElementMessenger;
import com.selvevik.marci.messenger.data.messages.attachments.buttons.ButtonMessenger;
import com.selvevik.marci.messenger.data.messages.attachments.payload.ButtonsPayloadMessenger;
import com.selvevik.marci.messenger.data.messages.attachments.payload.ElementsPayloadMessageMessenger;
import com.selvevik.marci.messenger.data.messages.attachments.payload.PayloadFileMessenger;
import com.selvevik.marci.messenger.data.messages.attachments.payload.PayloadMessageMessenger;

import java.util.List;

public class PayloadFactoryMessenger {
    @SuppressWarnings("unchecked")
    public static PayloadMessageMessenger createPayload(String type, String bodyButtonTitle, Object content) {
        // Type is lowercased before matching, and bodyButtonTitle is used only for "button". The
        // cast to List is unchecked, so content with the wrong element type is not caught here.
        // Unsupported types throw IllegalArgumentException.
        switch (type.toLowerCase()) {
            case "generic":
                return new ElementsPayloadMessageMessenger((List<ElementMessenger>) content);
            case "button":
                return new ButtonsPayloadMessenger(bodyButtonTitle, (List<ButtonMessenger>) content);
            default:
                throw new IllegalArgumentException("Tipo de payload no soportado: " + type);
        }
    }

    /**
     * type is not read, so every call yields a PayloadFileMessenger built from url and isReusable,
     * whatever type says.
     */
    public static PayloadMessageMessenger createIndividualPayload(String type, String url, Boolean isReusable){
        return new PayloadFileMessenger(url, isReusable);
    }
}
