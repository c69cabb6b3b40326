/*
 * Holds the mid of the message being replied to, read from webhook JSON with unknown keys ignored
 * and written without mid when it is null.
 */
package com.selvevik.marci.messenger.data.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@EqualsAndHashCode
@ToString
public class ReplyToMessenger {
    private String mid;
}
