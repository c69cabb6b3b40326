/*
 * Combines one conversation header with its list of items, for building or reading a conversation
 * history.
 */
package com.selvevik.marci.data.history;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class HistoryConversationDTO {
    HistoryConversationReq conversation;
    List<HistoryConversationItemReq> items;
}
