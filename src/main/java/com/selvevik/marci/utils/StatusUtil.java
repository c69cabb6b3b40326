/*
 * Holds the user role label, the conversation state names and fixed Spanish texts sent to users.
 * The state values must match the literals switched on in WebhookServiceImpl.handleStatusSwitch,
 * which does not reference these fields; ST_CAMPANA has no case there. ST_NORMAL is the state a
 * finished conversation is reset to.
 */
package com.selvevik.marci.utils;

public class StatusUtil {
    public static String ROL_USER = "USER";
    public static String ST_NORMAL = "NORMAL";
    public static String ST_LHIA = "LHIA";
    public static String ST_ASESOR = "ASESOR";
    public static String ST_CAMPANA = "CAMPANA";
    public static String ST_THINKAGENT = "THINKAGENT";
    public static String ST_FINALIZAR = "FINALIZAR";


    public static String MSG_FINALIZAR_CONVERSACION = "¡Gracias por tu tiempo! Si tienes alguna otra pregunta, no dudes en escribirnos.";
    public static String MSG_SOLICITUD_ASESOR =  "Gracias por tu paciencia. Un asesor te atenderá en unos momentos.";
    public static String MSG_NOTIFICACION_CLIENTE_ARCHIVOS_ASESOR = "Tu producto de interés ha sido enviado a uno de nuestros asesores. Te responderemos lo más pronto posible para brindarte más información. Por ahora, Marci solo puede ayudarte con mensajes de texto, no con archivos. ¡Si tienes alguna pregunta u otro producto de interés, escríbele!";
}
