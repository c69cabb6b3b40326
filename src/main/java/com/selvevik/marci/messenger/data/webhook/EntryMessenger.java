/*
 * One webhook entry with its id, its messaging events and a time value that is 0 when absent,
 * since the field is a primitive long.
 */
package com.selvevik.marci.messenger.data.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class EntryMessenger {
    private String id;
    private long time;
    private List<MessagingMessenger> messaging;
}
