/*
 * Maps event key strings to postback buttons. Each input string is checked against the keys of
 * four EventLhiaEnum constants, VER_CARRITO, COMPRAR, AGREGAR_PRODUCTO and FINALIZAR. A match adds
 * a PostbackButtonMessenger built from that constant's title and the event string itself. Strings
 * that match no key are dropped without error. Output order follows input order, and a repeated
 * key produces a repeated button.
 */
package com.selvevik.marci.service.impl;

import com.selvevik.marci.messenger.data.messages.attachments.buttons.ButtonMessenger;
import com.selvevik.marci.messenger.data.messages.attachments.buttons.PostbackButtonMessenger;
import com.selvevik.marci.service.ButtonBuilderMetaService;
import com.selvevik.marci.utils.EventLhiaEnum;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ButtonBuilderMetaServiceImpl implements ButtonBuilderMetaService {


    private static final Logger log = LoggerFactory.getLogger(ButtonBuilderMetaServiceImpl.class);

    @Override
    public List<ButtonMessenger> generateListButtonFromEvent(List<String> listButtonEvent) {

        // A null list gives an empty list rather than null, so callers can iterate the result
        // without checking.
        if(listButtonEvent == null){
            return new ArrayList<ButtonMessenger>();
        }

        log.info("evento: {}", listButtonEvent);

        // A single variable is reused across matches; each match assigns a freshly constructed
        // button before adding it.
        PostbackButtonMessenger button;
        ArrayList<ButtonMessenger> listButtons = new ArrayList<>();

        // The four checks are independent ifs, but a string can equal at most one key when the
        // keys differ. For example, ["x", FINALIZAR key] yields one button titled with FINALIZAR's
        // title.
        for (String evt : listButtonEvent) {
            if (evt.equals(EventLhiaEnum.VER_CARRITO.getKey())) {
                String titulo = EventLhiaEnum.VER_CARRITO.getTitle();
                button = new PostbackButtonMessenger(titulo, evt);
                listButtons.add(button);
            }

            if(evt.equals(EventLhiaEnum.COMPRAR.getKey())) {
                String titulo = EventLhiaEnum.COMPRAR.getTitle();
                button = new PostbackButtonMessenger(titulo, evt);
                listButtons.add(button);
            }

            if(evt.equals(EventLhiaEnum.AGREGAR_PRODUCTO.getKey())) {
                String titulo = EventLhiaEnum.AGREGAR_PRODUCTO.getTitle();
                button = new PostbackButtonMessenger(titulo, evt);
                listButtons.add(button);
            }

            if(evt.equals(EventLhiaEnum.FINALIZAR.getKey())) {
                String titulo = EventLhiaEnum.FINALIZAR.getTitle();
                button = new PostbackButtonMessenger(titulo, evt);
                listButtons.add(button);
            }

        }

        return listButtons;
    }

}
