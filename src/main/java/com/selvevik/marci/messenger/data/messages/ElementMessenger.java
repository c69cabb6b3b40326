/*
 * Serializes to a title, subtitle, image_url and button list and leaves out any of them that are
 * null, so a card can carry only some of them.
 */
package com.selvevik.marci.messenger.data.messages;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.selvevik.marci.messenger.data.messages.attachments.buttons.ButtonMessenger;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;

/**
 * One card of a generic template.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@AllArgsConstructor
public class ElementMessenger {
    private String title;
    private String subtitle;
    @JsonProperty("image_url")
    private String imageUrl;
    private List<ButtonMessenger> buttons;
}
