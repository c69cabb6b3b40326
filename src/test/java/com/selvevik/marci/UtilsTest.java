/*
 * Unit tests for the two static helpers. One classifies a single Messenger messaging event; the
 * other flattens a whole webhook body into typed entries. The first test pins which shape wins
 * when an event matches several. The second feeds one body with mixed entries and checks order,
 * field mapping and the empty case. No Spring context is started; the tests work on plain Jackson
 * trees.
 */
package com.selvevik.marci;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvevik.marci.messenger.data.messages.extractData.ExtractDataEntry;
import com.selvevik.marci.messenger.data.messages.extractData.MediaFileType;
import com.selvevik.marci.messenger.data.messages.extractData.MessageData;
import com.selvevik.marci.utils.Utils;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * How webhook events are recognised and flattened.
 */
class UtilsTest {

    /**
     * Lets the JSON be written with single quotes inside Java strings. Every ' becomes ", so the
     * test text cannot hold an apostrophe.
     */
    private static JsonNode json(String text) throws Exception {
        return new ObjectMapper().readTree(text.replace('\'', '"'));
    }

    @Test
    void identifiesEachEventShape() throws Exception {
        // Delivery receipts, read receipts and echoes all get the delivery label, even when the
        // echo carries text.
        assertThat(Utils.identifyMessageType(json("{'delivery':{}}"))).isEqualTo("delivery");
        assertThat(Utils.identifyMessageType(json("{'read':{}}"))).isEqualTo("delivery");
        assertThat(Utils.identifyMessageType(json("{'message':{'is_echo':true,'text':'x'}}"))).isEqualTo("delivery");
        // A postback wins over a message in the same event, and a reply_to wins over plain text.
        assertThat(Utils.identifyMessageType(json("{'postback':{'payload':'P'},'message':{'text':'x'}}"))).isEqualTo("POSTBACK_MESSAGE");
        assertThat(Utils.identifyMessageType(json("{'message':{'text':'x','reply_to':{'mid':'m'}}}"))).isEqualTo("REPLY_MESSAGE");
        assertThat(Utils.identifyMessageType(json("{'message':{'text':'x'}}"))).isEqualTo("TEXT_MESSAGE");
        // An attachments key alone makes it media, even with an empty list. A message with neither
        // text nor attachments, or any other event kind such as optin, is UNKNOWN.
        assertThat(Utils.identifyMessageType(json("{'message':{'attachments':[]}}"))).isEqualTo("MEDIA_MESSAGE");
        assertThat(Utils.identifyMessageType(json("{'message':{'mid':'m'}}"))).isEqualTo("UNKNOWN");
        assertThat(Utils.identifyMessageType(json("{'optin':{}}"))).isEqualTo("UNKNOWN");
    }

    @Test
    void parseEntriesFlattensEveryMessagingOfEveryEntry() throws Exception {
        // Three entries: one with two messagings, one without a messaging array, and one holding a
        // postback.
        List<ExtractDataEntry> entries = Utils.parseEntries(json("{'entry':["
                + "{'messaging':[{'sender':{'id':'u1'},'recipient':{'id':'p'},'message':{'mid':'m1','text':'hola','reply_to':{'mid':'m0'}}},"
                + "{'sender':{'id':'u1'},'recipient':{'id':'p'},'message':{'mid':'m2','attachments':["
                + "{'type':'image','payload':{'url':'http://a'}},{'type':'fallback','payload':{}}]}}]},"
                + "{'id':'no messaging'},"
                + "{'messaging':[{'sender':{'id':'u2'},'recipient':{'id':'p'},'postback':{'mid':'m3','payload':'VER_CARRITO'}}]}]}"));

        assertThat(entries).extracting(ExtractDataEntry::getMessageType)
                .containsExactly("REPLY_MESSAGE", "MEDIA_MESSAGE", "POSTBACK_MESSAGE");
        // MessageData fields in order: sender, recipient, mid, text, replied mid, files.
        assertThat(entries.get(0).getMessaging()).isEqualTo(new MessageData("u1", "p", "m1", "hola", "m0", null));
        // The fallback attachment, whose payload has no url, is left out of the file list.
        assertThat(entries.get(1).getMessaging()).isEqualTo(
                new MessageData("u1", "p", "m2", null, null, List.of(new MediaFileType("image", "http://a"))));
        // A postback's payload takes the text slot, and its mid comes from the postback object.
        assertThat(entries.get(2).getMessaging()).isEqualTo(new MessageData("u2", "p", "m3", "VER_CARRITO", null, null));
        // A body with no entry array yields an empty list rather than failing.
        assertThat(Utils.parseEntries(json("{'object':'page'}"))).isEmpty();
    }
}
