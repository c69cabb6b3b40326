/*
 * Maps each channel to its lowercase name; WebhookServiceImpl sends MESSENGER's name as the
 * channel of LhiaFlow requests.
 */
package com.selvevik.marci.utils;

public enum PlatformEnum {
    MESSENGER("messenger"),
    INSTAGRAM("instagram");

    private final String platform;
    PlatformEnum(String platform) {
        this.platform = platform;
    }

    public String getPlatform() {
        return platform;
    }
}
