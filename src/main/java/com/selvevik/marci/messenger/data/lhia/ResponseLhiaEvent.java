/*
 * Parses an event reply into a success flag and a payload that holds a message, whether an event
 * is present, the event names and a title. Unknown fields are ignored at both levels.
 */
package com.selvevik.marci.messenger.data.lhia;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * LHIA's answer to an event (activity).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@NoArgsConstructor
public class ResponseLhiaEvent {
    private Boolean success;
    private Payload payload;

    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    @NoArgsConstructor
    public static class Payload {
        private String message;
        private Boolean hasEvent;
        private List<String> events;
        private String titleEvent;
    }
}
