/*
 * Pairs a media type string with the url of one received file, and leaves null fields out of the
 * JSON.
 */
package com.selvevik.marci.messenger.data.messages.extractData;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MediaFileType {
    private String type;
    private String url;
}
