package com.selvevik.marci.service.impl;

import com.selvevik.marci.Documents.StateConversation;
import com.selvevik.marci.Repository.Services.ConversationDAO;
import com.selvevik.marci.client.lhiaflow.LhiaFlowRequest;
import com.selvevik.marci.client.lhiaflow.service.ApiLhiaFLowService;
import com.selvevik.marci.client.tsa.TsaApiService;
import com.selvevik.marci.data.tsa.RequestMessageModel;
import com.selvevik.marci.messenger.data.messages.extractData.ExtractDataEntry;
import com.selvevik.marci.service.StateConversationService;
import com.selvevik.marci.utils.MessageTypeUtils;

import java.time.LocalDateTime;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import static com.selvevik.marci.utils.StatusUtil.*;

@Service
@Data
@AllArgsConstructor
public class StateConversationServiceImpl implements StateConversationService {

    private static final Logger log = LoggerFactory.getLogger(StateConversationServiceImpl.class);

    //Inyeccion  de dependencias
    private final ApiLhiaFLowService apiLhiaFLowService;

    private final TsaApiService thinkAgentApiService;

    private final ConversationDAO conversationDAO;

    private final Environment env;

    @Override
    public Mono<String> validateConversationAndGetStatusConversation(ExtractDataEntry dataEntry) {

        // The property is read on each call and is used only when the conversation has no stored
        // callback.
        String defaultCallback = env.getProperty("tsa.canal.callback.atencion"); //Callback de atención por defecto

        String conversationId = dataEntry.getMessaging().getSenderId();
        // Every incoming message re-saves the conversation, marking it active and refreshing
        // updatedAt. A missing status counts as ST_NORMAL. A message that names a state replaces
        // the stored status, otherwise the stored status is kept.
        return getStatusCoonversation(conversationId)
                .defaultIfEmpty(ST_NORMAL)
                .flatMap(status -> {
                    //Si es una solicitud para pasar a un modo diferente, identificar a cual cambiar y actualizar.
                    String statusIdentified = validateMessageIfUserRequestAnEventStatus(dataEntry.getMessaging().getMessage());

                    return getCallbackIdFromConversationId(conversationId)
                            //Si no hay callback, se asigna uno por defecto
                            .defaultIfEmpty(defaultCallback)
                            .flatMap(callbackId -> {
                                log.info("callbackId: {}, modo {}, usuario {}", callbackId, statusIdentified, conversationId);
                                // The value emitted is the state just saved, not the state read at
                                // the start.
                                return updateConversation(conversationId, statusIdentified == null ? status : statusIdentified, callbackId).flatMap(conversation -> Mono.just(conversation.getStateConversation()));
                            });
                });
    }


    /**
     * <p>Permite validar si el mensaje del usuario es una solicitud de cambio de estado/modo</p>
     */
    private String validateMessageIfUserRequestAnEventStatus(String message) {
        log.info("Validando si requiere cambio de estado con el mensaje: {}", message);
        if (message != null) {
            // Only plain spaces are removed, so a message matches only when it equals one of the
            // constants once spaces are gone and case is ignored. Any extra word keeps the message
            // from being treated as a state request. A null message, such as one carrying only
            // files, never changes the state.
            String messageCleaned = message.replaceAll(" ", "").toUpperCase();
            if (messageCleaned.equalsIgnoreCase(ST_LHIA)) {
                log.info("El usuario solicita hablar con lhia");
                return ST_LHIA;
            } else if (messageCleaned.equalsIgnoreCase(ST_FINALIZAR)) {
                log.info("El usuario solicita finalizar la conversación");
                return ST_FINALIZAR;
            } else if (messageCleaned.equalsIgnoreCase(ST_CAMPANA)) {
                log.info("El usuario solicita hablar con campaña");
                return ST_CAMPANA;
            }
        }
        log.info("El mensaje no solicita un cambio de estado");
        return null;
    }

    /**
     * <p>Permite obtener el estado actual de una conversacion basado en el id de la conversacion</p>
     *
     * @param conversationId Identificador unico de la conversación
     * @return El estado de la conversacion
     */
    @Override
    public Mono<String> getStatusCoonversation(String conversationId) {

        //Consultamos el estado de la conversación
        return conversationDAO.getStatusConversationByConversationId(conversationId);
    }

    /**
     * <p>Permite obtener el callback actual de una conversacion basado en el id de la conversacion</p>
     *
     * @param conversationId Identificador unico de la conversación
     * @return El callback de la conversacion
     */
    @Override
    public Mono<String> getCallbackIdFromConversationId(String conversationId) {
        log.info("Obteniendo callbackId de la conversación: {}", conversationId);
        return conversationDAO.getCallbackByConversationId(conversationId);
    }

    /**
     * Permite validar si una conversacion esta disponible si puede actualizar el estado de la misma.
     * Si no existe, se crea una nueva conversacion con el estado proporcionado.
     *
     * @param conversationId   Identificador unico de la conversación
     * @param stateConversation Estado de la conversación a validar
     */
    @Override
    public Mono<StateConversation> updateConversation(String conversationId, String stateConversation, String callback) {

        // Unlike validateAndUpdateChat, a new conversation is always built with the three-argument
        // constructor, even when callback is null. If the existence check is true but the find is
        // empty, nothing is saved and the result completes empty.
        return conversationDAO.existsByConversationId(conversationId)
                .flatMap(exists -> {
                    if (exists) {
                        //Si existe, actualizar su estado
                        log.warn("La conversacion existe, actualizando conversación: {}, callback {}", conversationId, callback);
                        return conversationDAO.findByConversationId(conversationId)
                                .flatMap(conversation -> {
                                    conversation.setActive(true);
                                    conversation.setStateConversation(stateConversation);
                                    conversation.setUpdatedAt(LocalDateTime.now());
                                    // A null callback keeps the stored callbackId instead of
                                    // clearing it.
                                    if (callback != null) {
                                        conversation.setCallbackId(callback);
                                    }
                                    return conversationDAO.save(conversation);
                                });
                    } else {
                        //Si no existe, crear una nueva conversacion
                        log.warn("La conversacion no existe, creando conversación: {}", conversationId);
                        StateConversation newConversation = new StateConversation(conversationId, stateConversation, callback);
                        return conversationDAO.save(newConversation);
                    }
                });
    }

    /**
     * Actualiza el estado de una conversación validando previamente si existe y obteniendo su callback.
     * Esta variante es útil cuando no se tiene el callback a mano.
     *
     * @param conversationId Identificador único de la conversación.
     * @param state          El nuevo estado que debe tener la conversación.
     * @return Un Mono que se completa cuando la operación de actualización ha terminado.
     */
    @Override
    public Mono<Void> updateStateByConversationId(String conversationId, String state) {
        // This only writes when the conversation already has a stored status; otherwise nothing
        // is saved and the Mono completes empty. It never creates a conversation, and it re-saves
        // the callback already stored, if any.
        return getStatusCoonversation(conversationId)
                .flatMap(status -> getCallbackIdFromConversationId(conversationId).map(Optional::of).defaultIfEmpty(Optional.empty())
                        .flatMap(calback -> validateAndUpdateChat(conversationId, state, calback.orElse(null)).then()));
    }

    /**
     * Actualiza el estado de una conversación, creando la entrada si esta no existe.
     * <p>
     * Este método busca una conversación por su `conversationId`. Si la encuentra,
     * actualiza su estado, la marca como activa, actualiza la fecha de modificación
     * y, opcionalmente, su callback. Si la conversación no existe, la crea con
     * los datos proporcionados.
     * </p>
     *
     * @param conversationId El identificador único de la conversación a actualizar o crear.
     * @param stateConversation El nuevo estado de la conversación.
     * @param callback El nuevo ID de callback. Puede ser {@code null} si no se desea actualizar.
     * @return Un {@code Mono<Void>} que se completa cuando la conversación
     * (ya sea la actualizada o la recién creada) ha sido guardada.
     */
    @Override
    public Mono<Void> validateAndUpdateChat(String conversationId, String stateConversation, String callback) {
        System.out.println("cerrando");
        return conversationDAO.existsByConversationId(conversationId)
                .flatMap(exists -> {
                    log.warn("estado: {}", exists);
                    if (exists) {
                        //Si existe, actualizar su estado
                        return conversationDAO.findByConversationId(conversationId)
                                .flatMap(conversation -> {
                                    conversation.setActive(true);
                                    conversation.setStateConversation(stateConversation);
                                    conversation.setUpdatedAt(LocalDateTime.now());
                                    if (callback != null) {
                                        conversation.setCallbackId(callback);
                                    }
                                    return conversationDAO.save(conversation).then();
                                });
                    } else {
                        //Si no existe, crear una nueva conversacion
                        StateConversation newConversation = callback == null
                                ? new StateConversation(conversationId, stateConversation)
                                : new StateConversation(conversationId, stateConversation, callback);
                        return conversationDAO.save(newConversation).then();
                    }
                });
    }

    /**
     * Actualiza el estado de una conversación en la base de datos.
     * Este método es un punto central para manejar los cambios de estado manuales,
     * como activar LHIA, pasar al asesor, pasar a campaña, etc.
     *
     * @param conversationId Identificador único de la conversación a actualizar.
     * @param event El nuevo estado/evento que se quiere estableder (e.g., "LHIA", "THINKAGENT", "CAMPANA").
     * @param callback El ID del canal o callback asociado a la conversación.
     * @param nick El nombre o identificador del usuario final de la conversación.
     * @param initialMessage El mensaje inicial a enviar, específicamente para iniciar o reiniciar una conversación con el Asesor.
     * @return Un Mono que se completa cuando la actualización en la base de datos ha terminado.
     */
    @Override
    public Mono<Void> updateStateConversation(String conversationId, String event, String callback, String nick, String initialMessage) {
        log.info("Actualizando conversación: {}, estado: {}, callback: {}", conversationId, event, callback);

        //Normalizar estado
        event = event.toUpperCase().trim().replace(" ", "");
        //Mensajes iniciales para eventos específicos
        initialMessage = (initialMessage == null || initialMessage.isBlank()) ? "Hola" : initialMessage;

        //Construir el mensaje para el servicio de TSA (ThinkAgent)
        RequestMessageModel messageModelTSA = RequestMessageModel.startConversationFromUpdatedStatus(conversationId, MessageTypeUtils.TYPE_MESSAGE, nick, MessageTypeUtils.TYPE_TEXT, initialMessage);

        // BOT and NORMAL both store ST_NORMAL. Any event not listed, including an empty one,
        // stores ST_LHIA.
        return switch (event) {
            case "BOT" ->
                //Caso BOT, se actualiza al estado normal
                    validateAndUpdateChat(conversationId, ST_NORMAL, callback);
            case "NORMAL" -> //Estado Normal, simplemente actualizamos el estado
                    validateAndUpdateChat(conversationId, ST_NORMAL, callback);
            // THINKAGENT and ASESOR share one branch, and the stored state comes from the callback
            // rather than the event name. A callback with the configured TSA prefix gives
            // ST_THINKAGENT and a TSA message on that callback. Any other callback, including
            // null, gives ST_ASESOR and a LhiaFlow request. The state is saved before the message
            // is sent, so a failed send leaves the new state in place.
            case "THINKAGENT", "ASESOR" -> {
                //obligamos al usuario pasar al canal de asesor, ignorando el canal por defecto si existe

                if (callback != null && callback.startsWith(env.getProperty("tsa.canal.prefix"))) {
                    //si tiene un callback de thinkagent lo reutilizamos
                    yield validateAndUpdateChat(conversationId, ST_THINKAGENT, callback)
                            .then(thinkAgentApiService.sendMesssageToAsesor(messageModelTSA, callback)).then();
                } else {
                    // The LhiaFlow request carries initialMessage ("Hola" when none is given) on
                    // the "whatsapp" channel.
                    LhiaFlowRequest req = new LhiaFlowRequest();
                    req.setChannel("whatsapp");
                    req.setMessage(initialMessage);
                    req.setCallbackId(callback);
                    req.setConversationChatId(conversationId);
                    req.setType("text");
                    req.setNick(nick);

                    yield validateAndUpdateChat(conversationId, ST_ASESOR, callback)
                            .then(apiLhiaFLowService.sendMesssageToAsesor(req)).then();
                }
            }
            case "LHIA" -> //Caso especial para iniciar una conversacion con LHIA
                    validateAndUpdateChat(conversationId, ST_LHIA, callback);
            case "CAMPANA" -> validateAndUpdateChat(conversationId, ST_CAMPANA, callback);
            default -> //Por defecto
                    validateAndUpdateChat(conversationId, ST_LHIA, callback);
        };
    }


}
