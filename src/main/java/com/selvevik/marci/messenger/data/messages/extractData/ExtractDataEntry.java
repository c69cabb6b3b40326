/*
 * Pairs a message type string with its MessageData. Jackson can build it through the no-argument
 * constructor and setters, and the all-arguments constructor takes the type first, then the data.
 */
package com.selvevik.marci.messenger.data.messages.extractData;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class ExtractDataEntry {
    private String messageType;
    private MessageData messaging;
}
