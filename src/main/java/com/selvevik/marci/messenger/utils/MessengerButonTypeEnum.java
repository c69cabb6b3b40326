/*
 * Four Messenger button kinds. getType on each returns its lowercase wire string, for example
 * WEB_URL gives "web_url".
 */
package com.selvevik.marci.messenger.utils;

public enum MessengerButonTypeEnum {

    WEB_URL("web_url"),
    POSTBACK("postback"),
    PHONE_NUMBER("phone_number"),
    ELEMENT_SHARE("element_share");

    private String type;

    MessengerButonTypeEnum(String tipo) {
        this.type = tipo;
    }

    public String getType() {
        return type;
    }
}
