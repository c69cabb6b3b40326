/*
 * Turns a Messenger webhook JSON body into ExtractDataEntry objects and offers string truncation.
 * parseEntries walks every messaging node, asks identifyMessageType for a label, and passes the
 * node and its label to mapToMessagingMessenger, so the label decides which fields get filled.
 */
package com.selvevik.marci.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvevik.marci.messenger.data.messages.extractData.ExtractDataEntry;
import com.selvevik.marci.messenger.data.messages.extractData.MediaFileType;
import com.selvevik.marci.messenger.data.messages.extractData.MessageData;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    /**
     * Cuts the input to at most limit characters and passes null or shorter input through;
     * "abcdef" with limit 4 gives "abcd".
     */
    public static String truncateString(String input, int limit) {
        if (input != null && input.length() > limit) {
            return input.substring(0, limit);
        }
        return input;
    }

    /**
     * Checks run in a fixed order and the first match wins. Read events and message echoes are
     * labelled delivery too, so the webhook filter drops them along with delivery receipts. A
     * message with neither text nor attachments, or a node with none of these fields, is UNKNOWN.
     */
    public static String identifyMessageType(JsonNode messagingNode) {
        if (messagingNode.has(MessageTypeUtils.DELIVERY_TYPE)) {
            return MessageTypeUtils.DELIVERY_TYPE;
        } else if (messagingNode.has(MessageTypeUtils.READ_TYPE)) {
            return MessageTypeUtils.DELIVERY_TYPE;
        } else if (messagingNode.has(MessageTypeUtils.POSTBACK_TYPE)) {
            return MessageTypeUtils.POSTBACK_MESSAGE;
        } else if (messagingNode.has(MessageTypeUtils.MESSAGE_TYPE)) {
            JsonNode messageNode = messagingNode.get(MessageTypeUtils.MESSAGE_TYPE);

            if (messageNode.has("is_echo")) {
                return MessageTypeUtils.DELIVERY_TYPE;
            } else if (messageNode.has(MessageTypeUtils.TEXT_TYPE) && messageNode.has(MessageTypeUtils.REPLY_TYPE)) {
                return MessageTypeUtils.REPLY_MESSAGE;
            } else if (messageNode.has(MessageTypeUtils.TEXT_TYPE)) {
                return MessageTypeUtils.TEXT_MESSAGE;
            } else if (messageNode.has(MessageTypeUtils.ATTACHMENTS_TYPE)) {
                return MessageTypeUtils.MEDIA_MESSAGE;
            }
        }
        return MessageTypeUtils.UNKNOWN;
    }

    /**
     * Flattens entry[].messaging[] into one list in document order; entries without messaging are
     * skipped, and a body without entry gives an empty list.
     */
    public static List<ExtractDataEntry> parseEntries(JsonNode rootNode) {
        List<ExtractDataEntry> entries = new ArrayList<>();

        if (rootNode.has("entry")) {
            for (JsonNode entryNode : rootNode.get("entry")) {
                if (entryNode.has("messaging")) {
                    for (JsonNode messagingNode : entryNode.get("messaging")) {
                        String messageType = identifyMessageType(messagingNode);
                        MessageData messaging = mapToMessagingMessenger(messagingNode, messageType);

                        ExtractDataEntry messageModelEntry = new ExtractDataEntry();
                        messageModelEntry.setMessageType(messageType);
                        messageModelEntry.setMessaging(messaging);

                        entries.add(messageModelEntry);
                    }
                }
            }
        }

        return entries;
    }

    /**
     * The type argument must be the label identifyMessageType gives for this same node. Missing
     * sender or recipient ids become empty strings, since path on an absent field returns a
     * missing node whose text is empty.
     */
    public static MessageData mapToMessagingMessenger(JsonNode messagingNode, String type) {
        MessageData messaging = new MessageData();

        messaging.setSenderId(messagingNode.path("sender").path("id").asText());
        messaging.setRecipientId(messagingNode.path("recipient").path("id").asText());

        if (messagingNode.has("message")) {
            JsonNode messageNode = messagingNode.get("message");
            messaging.setMessageId(messageNode.path("mid").asText());

            // Text is read only for text and reply labels; any other label leaves the message
            // unset here, even when the JSON carries text.
            if (type.equals(MessageTypeUtils.TEXT_MESSAGE) || type.equals(MessageTypeUtils.REPLY_MESSAGE)) {
                messaging.setMessage(messageNode.path("text").asText());
            }

            if (type.equals(MessageTypeUtils.REPLY_MESSAGE) && messageNode.has(MessageTypeUtils.REPLY_TYPE)) {
                messaging.setReplyTo(messageNode.path("reply_to").path("mid").asText());
            }

            // Only attachments holding payload.url are kept, each as its type and URL; files is
            // set only for media labels.
            if (type.equals(MessageTypeUtils.MEDIA_MESSAGE)) {
                List<MediaFileType> fileUrls = new ArrayList<>();

                for (JsonNode attachment : messageNode.path("attachments")) {
                    if (attachment.has("payload") && attachment.path("payload").has("url")) {

                        String typeAttachment = attachment.path("type").asText();
                        String urlAttachment = attachment.path("payload").path("url").asText();

                        MediaFileType mediaFileType = new MediaFileType(typeAttachment, urlAttachment);
                        fileUrls.add(mediaFileType);
                    }
                }
                messaging.setFiles(fileUrls);
            }
        } else if (messagingNode.has(MessageTypeUtils.POSTBACK_TYPE)) {
            messaging.setMessageId(messagingNode.path("postback").path("mid").asText(""));
            messaging.setMessage(messagingNode.path("postback").path("payload").asText());
        }

        return messaging;
    }
}
