/*
 * A generic template payload that holds a list of cards.
 */
package com.selvevik.marci.messenger.data.messages.attachments.payload;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.selvevik.marci.messenger.data.messages.ElementMessenger;
import com.selvevik.marci.messenger.utils.PayloadMessageTypeEnum;
import lombok.Data;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
public class ElementsPayloadMessageMessenger implements PayloadMessageMessenger {
    /**
     * Set by the field initializer, so every instance reports the GENERIC template type under
     * template_type without the constructor touching it.
     */
    @JsonProperty("template_type")
    private String templateType = PayloadMessageTypeEnum.GENERIC.getType();
    private List<ElementMessenger> elements;

    public ElementsPayloadMessageMessenger(List<ElementMessenger> elements) {
        this.elements = elements;
    }
}
