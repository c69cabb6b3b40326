/*
 * The postback part of a messaging event: the mid together with the pressed button's title and
 * payload. Unknown fields are ignored.
 */
package com.selvevik.marci.messenger.data.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class PostbackMessenger {
    private String mid;
    private String title;
    private String payload;
}
