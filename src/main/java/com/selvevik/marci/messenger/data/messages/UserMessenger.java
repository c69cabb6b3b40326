/*
 * Identifies a message recipient by id alone. A null id is left out of the JSON, and unknown
 * fields are ignored on read.
 */
package com.selvevik.marci.messenger.data.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class UserMessenger {
    private String id;
}
