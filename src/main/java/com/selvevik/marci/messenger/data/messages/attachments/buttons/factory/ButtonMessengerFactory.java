/*
 * Maps a button type string to the matching button object, passing title and value straight to
 * that button's constructor.
 */
package com.selvevik.marci.messenger.data.messages.attachments.buttons.factory;

import com.selvevik.marci.messenger.data.messages.attachments.buttons.ButtonMessenger;
import com.selvevik.marci.messenger.data.messages.attachments.buttons.PostbackButtonMessenger;
import com.selvevik.marci.messenger.data.messages.attachments.buttons.WebUrlButtonMessenger;

/**
 * Fabrica de Objetos de botones
 */
public class ButtonMessengerFactory {
    public static ButtonMessenger createButton(String type, String title, String value) {
        // Matching lowercases type, so "WEB_URL" and "web_url" both give a web URL button. A null
        // type throws NullPointerException, and any other string throws IllegalArgumentException.
        switch (type.toLowerCase()) {
            case "web_url":
                return new WebUrlButtonMessenger(title, value);
            case "postback":
                return new PostbackButtonMessenger(title, value);
            default:
                throw new IllegalArgumentException("Tipo de botón no soportado: " + type);
        }
    }
}
