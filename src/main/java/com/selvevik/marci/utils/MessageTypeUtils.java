/*
 * Lowercase values name fields of the webhook JSON that Utils.identifyMessageType tests, while the
 * uppercase values are the labels it returns and the handlers compare. DELIVERY_TYPE serves in
 * both roles: it is a field name and also the label that the webhook filter drops.
 */
package com.selvevik.marci.utils;

public class MessageTypeUtils {

    public static String TYPE_MESSAGE = "message";
    public static String IMAGE_TYPE = "image";
    public static String AUDIO_TYPE = "audio";
    public static String VIDEO_TYPE = "video";
    public static String DOCUMENT_TYPE = "document";
    public static String DELIVERY_TYPE = "delivery";
    public static String READ_TYPE = "read";
    public static String POSTBACK_TYPE = "postback";
    public static String MESSAGE_TYPE = "message";
    public static String TEXT_TYPE = "text";
    public static String ATTACHMENTS_TYPE = "attachments";
    public static String REPLY_TYPE = "reply_to";
    public static String REPLY_MESSAGE = "REPLY_MESSAGE";
    public static String TEXT_MESSAGE = "TEXT_MESSAGE";
    public static String MEDIA_MESSAGE = "MEDIA_MESSAGE";
    public static String UNKNOWN = "UNKNOWN";
    public static String POSTBACK_MESSAGE = "POSTBACK_MESSAGE";
    public static String TYPE_TEXT = "text";
    public static String TYPE_INTERACTIVE = "interactive";
    public static String TYPE_FILE = "file";
}
