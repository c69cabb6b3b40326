/*
 * Builds Messenger template elements for Lhia product and video replies. Each builder returns a
 * new list holding exactly one ElementMessenger. The two product cards share captionListProducts
 * for their subtitle and take button labels and payloads from EventLhiaEnum.
 */
package com.selvevik.marci.utils;

import com.selvevik.marci.messenger.data.lhia.ResponseLhia;
import com.selvevik.marci.messenger.data.messages.ElementMessenger;
import com.selvevik.marci.messenger.data.messages.attachments.buttons.ButtonMessenger;
import com.selvevik.marci.messenger.data.messages.attachments.buttons.PostbackButtonMessenger;
import com.selvevik.marci.messenger.data.messages.attachments.buttons.WebUrlButtonMessenger;

import java.util.ArrayList;
import java.util.List;

public class BuildLhiaMessageUtils {

    /**
     * The text begins with a newline before the price label; a price of 199.9 yields "\nOferta de
     * Contado o Tarjeta: 199.9".
     */
    public static String captionListProducts(ResponseLhia.LhiaProduct product) {
        var template  = new StringBuilder();
        template.append("\n")
                .append("Oferta de Contado o Tarjeta: ")
                .append(product.getPrecio());

        return template.toString();
    }

    // construir la respuesta para los videos
    public static List<ElementMessenger> buildVideoCaption(String titulo, String subTitulo, String imageUrl) {
        var elements = new ArrayList<ElementMessenger>();
        // UN SOLO ELEMENTO
        ElementMessenger element = new ElementMessenger(titulo, subTitulo, imageUrl, null);
        elements.add(element);
        return elements;
    }

    // construir la respuesta para el catalogo
    public static List<ElementMessenger> buildCardProduct(ResponseLhia.LhiaProduct product){
        var elements = new ArrayList<ElementMessenger>();
        // UN SOLO ELEMENTO
        String titulo = product.getTitulo();
        String subTitulo = captionListProducts(product);
        String imageUrl = product.getImagenUrl();

        // Points at the product link and is added before the postback button, so it comes first in
        // the list.
        WebUrlButtonMessenger buttonWebUrl =
                new WebUrlButtonMessenger(EventLhiaEnum.VER_EN_LA_WEB.getTitle(), product.getLink());

        // The product id fills the {CODE} placeholder, so id 42 yields the payload ADD_CART_42.
        String payload = EventLhiaEnum.ADD_CART_CODE.getKey().replace("{CODE}", String.valueOf(product.getId()));

        PostbackButtonMessenger buttonPostback =
                new PostbackButtonMessenger(EventLhiaEnum.ADD_CART_CODE.getTitle(), payload);

        var buttons =  new ArrayList<ButtonMessenger>();
        buttons.add(buttonWebUrl);
        buttons.add(buttonPostback);

        ElementMessenger element = new ElementMessenger(titulo, subTitulo, imageUrl, buttons);
        elements.add(element);
        return elements;
    }

    //  construir la respuesta para eventos
    public static List<ElementMessenger> buildCardProductEvent(ResponseLhia.LhiaProduct product, String event){
        var elements = new ArrayList<ElementMessenger>();
        // UN SOLO ELEMENTO
        String titulo = product.getTitulo();
        String subTitulo = captionListProducts(product);
        String imageUrl = product.getImagenUrl();

        // VER_CARRITO adds one button built from the event key twice, and ADD_PRODUCT adds one
        // built from the key and the enum's prompt text. Any other value leaves this list empty
        // rather than null. The event must not be null, since equals is called on it.
        var buttons =  new ArrayList<ButtonMessenger>();

        if(event.equals(EventLhiaEnum.VER_CARRITO.getKey())) {
            PostbackButtonMessenger verCarritoButton =
                    new PostbackButtonMessenger(event, event);
            buttons.add(verCarritoButton);
        }

        if(event.equals(EventLhiaEnum.AGREGAR_PRODUCTO.getKey())) {
            var eventButton = EventLhiaEnum.AGREGAR_PRODUCTO.getDescription();
            PostbackButtonMessenger agregarProductoButton =
                    new PostbackButtonMessenger(event, eventButton);
            buttons.add(agregarProductoButton);
        }

        ElementMessenger element = new ElementMessenger(titulo, subTitulo, imageUrl, buttons);
        elements.add(element);
        return elements;
    }
}
