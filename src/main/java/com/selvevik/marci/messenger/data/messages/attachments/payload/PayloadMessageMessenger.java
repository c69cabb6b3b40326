package com.selvevik.marci.messenger.data.messages.attachments.payload;

/**
 * The payload of an attachment: a template or a file.
 */
public interface PayloadMessageMessenger {
}
