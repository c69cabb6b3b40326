/*
 * Two payload kinds. getType returns the lowercase string, for example GENERIC gives "generic".
 */
package com.selvevik.marci.messenger.utils;

public enum PayloadMessageTypeEnum {

    GENERIC("generic"),
    BUTTON("button");

    private String type;

    PayloadMessageTypeEnum(String tipo) {
        this.type = tipo;
    }

    public String getType() {
        return type;
    }
}
