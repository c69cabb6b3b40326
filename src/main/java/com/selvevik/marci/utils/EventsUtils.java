/*
 * Holds fixed Spanish texts: uppercase markers for a deleted message and for closed chats, plus a
 * hand-off greeting.
 */
package com.selvevik.marci.utils;

public class EventsUtils {
    public static final String MENSAJE_ELIMINADO = "ESTE MENSAJE SE HA ELIMINADO";
    public static final String CHAT_CERRADO_TSA = "POR FAVOR CALIFICA ESTA CONVERSACI";
    public static final String CHAT_CERRADO_HIPER = "EL CHAT FUE CERRADO";

    public static final String REDIRECCION_LHIA_ASESOR = "Hola, este usuario fue dirigido a ti por Marci y ahora requiere asistencia personalizada.";
}
