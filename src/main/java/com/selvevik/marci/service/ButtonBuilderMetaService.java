/*
 * Turns a list of event key strings into Messenger buttons, one for each recognised key.
 */
package com.selvevik.marci.service;

import com.selvevik.marci.messenger.data.messages.attachments.buttons.ButtonMessenger;

import java.util.List;

public interface ButtonBuilderMetaService {

    List<ButtonMessenger> generateListButtonFromEvent(List<String> listButtonEvent);

}
