/*
 * Holds the platform identity and nick that name one conversation in a history record.
 */
package com.selvevik.marci.data.history;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class HistoryConversationReq {

    private String idPlatform;
    private String nick;
    private String platform;
}
