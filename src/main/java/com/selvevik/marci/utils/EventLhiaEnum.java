/*
 * Lists the Lhia event buttons, each with a key used as an event or payload, a button title and a
 * prompt description. Callers compare against getKey rather than the constant name, so
 * AGREGAR_PRODUCTO matches the key ADD_PRODUCT. The ADD_CART_CODE key is a template whose {CODE}
 * is replaced with a product id.
 */
package com.selvevik.marci.utils;

public enum EventLhiaEnum {
        VER_EN_LA_WEB("VER_EN_LA_WEB", "VER EN LA WEB", "VER EN LA WEB"),
        VER_CARRITO("VER_CARRITO", "VER CARRITO", "VER CARRITO"),
        AGREGAR_PRODUCTO("ADD_PRODUCT", "AGREGAR AL CARRITO", "*Toca en el botón si deseas agregar al carrito👇*"),
        COMPRAR("COMPRAR", "IR A PAGAR", "*Toca en el botón si deseas comprar👇*"),
        FINALIZAR("FINALIZAR", "FINALIZAR", "FINALIZAR"),
        ADD_CART_CODE("ADD_CART_{CODE}", "AGREGAR AL CARRITO", "*Toca en el botón si deseas agregar al carrito👇*"),
        REDIRECT_ASESOR("REDIRECT_ASESOR", "REDIRECT_ASESOR", "REDIRECT_ASESOR");

        private final String key;
        private final String title;
        private final String description;

        EventLhiaEnum(String key, String title, String description) {
            this.key = key;
            this.title = title;
            this.description = description;
        }

        public String getKey() {
            return key;
        }

        public String getDescription() {
            return description;
        }

        public String getTitle() {
            return title;
        }
}
