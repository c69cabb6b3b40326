package com.selvevik.marci.client.lhiaflow;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A message for the LhiaFlow advisor inbox: a text, or one file.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class LhiaFlowRequest {
    private String channel;
    private String nick;
    private String conversationChatId;
    private String callbackId;
    private String type;
    private String file;
    private String message;
    private String messageId;
}
