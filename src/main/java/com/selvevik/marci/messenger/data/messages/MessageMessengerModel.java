/*
 * Carries the messaging type of an outbound send, written under the JSON key messaging_type, left
 * out when null and tolerant of unknown keys on reading.
 */
package com.selvevik.marci.messenger.data.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
public class MessageMessengerModel {
    @JsonProperty("messaging_type")
    private String messagingType; // Ej. "RESPONSE"
}
