/*
 * One-constant enum that maps TEMPLATE to the lowercase string returned by getType.
 */
package com.selvevik.marci.messenger.utils;

public enum AttachmentTypeMessengerEnum {
    TEMPLATE("template");


    private String type;

    AttachmentTypeMessengerEnum(String tipo){
        this.type=tipo;
    }

    public String getType(){
        return type;
    }
}
