/*
 * Maps the send response's message_id into messageId and ignores every other field, so unknown
 * fields cannot make parsing fail.
 */
package com.selvevik.marci.client.messenger.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * The Send API's answer.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaResponseMessage {
    @JsonProperty("message_id")
    private String messageId;
}
