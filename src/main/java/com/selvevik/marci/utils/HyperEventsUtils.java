/*
 * Holds uppercase chat event texts for assignment, acceptance, transfer and closing; CHAT_CERRADO
 * equals EventsUtils.CHAT_CERRADO_HIPER.
 */
package com.selvevik.marci.utils;

public class HyperEventsUtils {

    public static final String CHAT_ASIGNADO = "EL CHAT FUE ASIGNADO";
    public static final String CHAT_ACEPTADO = "EL CHAT FUE ACEPTADO";
    public static final String CHAT_TRANSFERIDO = "EL CHAT FUE TRANSFERIDO";
    public static final String CHAT_CERRADO = "EL CHAT FUE CERRADO";
}
