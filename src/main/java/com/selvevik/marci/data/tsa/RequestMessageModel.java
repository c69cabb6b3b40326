/*
 * Holds one message's id, type, channel, nick and callback url, with its content in a nested
 * Payload made of a type, the content and the text it replies to. Null fields are left out of the
 * JSON, and unknown fields are skipped on read. Copies made with toBuilder are shallow, so a copy
 * shares its Payload unless that Payload is rebuilt too.
 */
package com.selvevik.marci.data.tsa;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A ThinkAgent (TSA) message: the body of POST /tsa/message and of the call to TSA.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public class RequestMessageModel {
    private String id;
    private String type;
    private String channel;
    private String nick;
    private String callbackUrl;
    private Payload payload;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    @Builder(toBuilder = true)
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Payload {
        private String type;
        private String content;
        private String repliedMessage;
    }

    /**
     * Builds a message from the id, type and nick, plus a payload of type and content. Channel and
     * callbackUrl stay null, so they are left out of the JSON.
     */
    public static RequestMessageModel responseConversationFromLHIA(String id, String type, String nick, String payloadType, String content) {
        return RequestMessageModel.builder()
                .id(id)
                .type(type)
                .nick(nick)
                .payload(Payload.builder().type(payloadType).content(content).build())
                .build();
    }

    /**
     * Returns exactly what responseConversationFromLHIA returns for the same arguments.
     */
    public static RequestMessageModel startConversationFromUpdatedStatus(String id, String type, String nick, String payloadType, String content) {
        return responseConversationFromLHIA(id, type, nick, payloadType, content);
    }
}
