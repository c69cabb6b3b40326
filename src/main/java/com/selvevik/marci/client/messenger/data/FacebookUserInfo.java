/*
 * Holds the id and name read from a profile lookup and ignores any other JSON field in the
 * response.
 */
package com.selvevik.marci.client.messenger.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The Graph API profile: {"id", "name"}.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class FacebookUserInfo {
    private String id;
    private String name;
}
