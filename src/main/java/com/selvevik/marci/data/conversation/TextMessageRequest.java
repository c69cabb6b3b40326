/*
 * Carries a phone number and the text to send to that number.
 */
package com.selvevik.marci.data.conversation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TextMessageRequest {
    private String phoneNumber;
    private String message;
}
