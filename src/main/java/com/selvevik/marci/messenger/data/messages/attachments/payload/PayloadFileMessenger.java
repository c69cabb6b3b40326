/*
 * A file attachment payload made of the file's url and an is_reusable flag, either of which is
 * left out of the JSON when null.
 */
package com.selvevik.marci.messenger.data.messages.attachments.payload;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@AllArgsConstructor
public class PayloadFileMessenger implements PayloadMessageMessenger {
    private String url;
    @JsonProperty("is_reusable")
    private Boolean isReusable;
}
