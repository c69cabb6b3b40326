/*
 * Receives a Messenger webhook body, splits it into one entry per messaging event, drops
 * delivery-type events and routes each remaining event by its stored conversation state.
 * identificarWebhook parses and filters the events. entryMessageBroker asks
 * stateConversationService for a status string per entry, handleStatusSwitch picks the handler for
 * that status, and the event is then written to the conversation history. The handlers forward the
 * event to apiBotpressService, apiLhiaFLowService, lhiaProcessService or thinkAgentService, or
 * close the conversation through messagesMessengerService. identificarWebhook builds only 200
 * responses, including when it catches an exception.
 */
package com.selvevik.marci.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.selvevik.marci.client.botpress.service.ApiBotpressService;
import com.selvevik.marci.client.lhiaflow.LhiaFlowRequest;
import com.selvevik.marci.client.lhiaflow.service.ApiLhiaFLowService;
import com.selvevik.marci.messenger.data.messages.extractData.ExtractDataEntry;
import com.selvevik.marci.messenger.service.MessagesMessengerService;
import com.selvevik.marci.service.HistoryConversationItemService;
import com.selvevik.marci.service.LhiaProcessService;
import com.selvevik.marci.service.StateConversationService;
import com.selvevik.marci.service.ThinkAgentService;
import com.selvevik.marci.service.WebhookService;
import com.selvevik.marci.utils.MessageTypeUtils;
import com.selvevik.marci.utils.PlatformEnum;
import com.selvevik.marci.utils.StatusUtil;
import com.selvevik.marci.utils.Utils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class WebhookServiceImpl implements WebhookService {
    private static final Logger log = LoggerFactory.getLogger(WebhookServiceImpl.class);
    private final StateConversationService stateConversationService;
    private final HistoryConversationItemService historyConversationItemService;
    private final ApiBotpressService apiBotpressService;
    private final ApiLhiaFLowService apiLhiaFLowService;
    private final LhiaProcessService lhiaProcessService;
    private final MessagesMessengerService messagesMessengerService;
    private final ThinkAgentService thinkAgentService;
    /**
     * Supplies the bot webhook URL and the default advisor callback id, both read on each call
     * rather than once at startup.
     */
    private final Environment env;

    @Override
    public Mono<ResponseEntity<?>> identificarWebhook(JsonNode bodyWebhookMessenger) {
        try {
            log.info("hook {}", bodyWebhookMessenger);
            List<ExtractDataEntry> entries =  Utils.parseEntries(bodyWebhookMessenger);

            List<ExtractDataEntry> entriesFilterDeliveredMessages = entries.stream()
                    .filter(entry -> !MessageTypeUtils.DELIVERY_TYPE.equals(entry.getMessageType()))
                    .collect(Collectors.toList());

            // Also taken when the body has no entry array, since parseEntries then returns an
            // empty list; read receipts and echoes count as delivery here because
            // identifyMessageType labels them so.
            if(entriesFilterDeliveredMessages.isEmpty()) {
                log.info("ESTOS MENSAJES FUERON IGNORADOS PEUSTO QUE SON SOLO CONFIRMACIONES DE ENTREGA DE MENSAJES");
                var map = Map.of(
                        "status", "ok",
                        "empty", true
                );
                return Mono.just(ResponseEntity.ok(map));
            }

            log.warn("Objetos mapeados: {}", entries);
            // The list built by entryMessageBroker is only logged; the client gets a bare status
            // ok map once every entry has finished.
            return entryMessageBroker(entriesFilterDeliveredMessages, bodyWebhookMessenger).flatMap(response -> {
                log.info("Respuesta: {}", response);
                var map = Map.of(
                        "status", "ok"
                );
                return Mono.just(ResponseEntity.ok(map));
            });

        } catch (Exception e) {
            log.error("Error al procesar el mensaje", e);
            // A synchronous failure still answers 200, with a plain text body instead of the JSON
            // map.
            return Mono.just(ResponseEntity.ok("Error al procesar el mensaje"));
        }
    }

    /**
     * Entries run concurrently through flatMap, so their handlers and history writes may
     * interleave, and the collected list need not follow input order. An entry whose status lookup
     * completes empty is skipped entirely. Otherwise the history save starts only after the
     * handler completes, with or without a value. An error in the lookup, the handler or the save
     * is logged and turned into an empty result, so one bad entry never cancels the rest.
     */
    private Mono<ResponseEntity<?>> entryMessageBroker(List<ExtractDataEntry> entries, JsonNode bodyWebhookMessenger) {
        return Flux.fromIterable(entries)
                .flatMap(entry ->
                        stateConversationService.validateConversationAndGetStatusConversation(entry)
                                .flatMap(status -> {
                                    log.info("Status: {}", status);
                                    return handleStatusSwitch(status, entry, bodyWebhookMessenger)
                                            .then(historyConversationItemService.saveConversationFromWebhookMessenger(entry, status));
                                })
                                .onErrorResume(e -> {
                                    log.error("Error procesando entrada {}: {}", entry, e.getMessage(), e);
                                    return Mono.empty();
                                })
                )
                .collectList()
                .map(ResponseEntity::ok);
    }

    /**
     * Matches the literal state names also held in StatusUtil; any other value, such as CAMPANA,
     * passes the entry through unchanged, so only the history save runs.
     */
    private Mono<ExtractDataEntry> handleStatusSwitch(String status, ExtractDataEntry data, JsonNode bodyWebhookMessenger) {
        return switch (status) {
            case "NORMAL" -> handleNormalCase(data, bodyWebhookMessenger);
            case "ASESOR" -> handleAsesorCase(data);
            case "LHIA" -> handleLhiaCase(data);
            case "FINALIZAR" -> handleFinalizarCase(data);
            case "THINKAGENT" -> handleThinkAgentCase(data);
            default -> Mono.just(data);
        };
    }

    /**
     * The reply is only logged; if the call completes without a value nothing is emitted, yet the
     * caller still goes on to the history save.
     */
    private Mono<ExtractDataEntry> handleThinkAgentCase(ExtractDataEntry data) {
        return thinkAgentService.sendMessageToTAS(data)
                .flatMap(res -> {
                    log.info("THINKAGENT RESPONSE {}", res);
                    return Mono.just(data);
                });
    }

    /**
     * The closing text is sent first, and the state is reset to NORMAL only after the send
     * answers, so a failed or empty send leaves the state as it was and a failure reaches
     * entryMessageBroker.
     */
    private Mono<ExtractDataEntry> handleFinalizarCase(ExtractDataEntry data) {
        log.info("Finalizando conversación");
        return messagesMessengerService.sendTextMessage(data.getMessaging().getSenderId(), StatusUtil.MSG_FINALIZAR_CONVERSACION)
                .flatMap(response -> {
                    log.info("Respuesta de META: {}", response);
                    return stateConversationService.updateConversation(data.getMessaging().getSenderId(), StatusUtil.ST_NORMAL, null)
                            .flatMap(conversation -> Mono.just(data));
                });
    }

    private Mono<ExtractDataEntry> handleLhiaCase(ExtractDataEntry data) {
        log.info("Notificando mensaje a Lhia");
        return lhiaProcessService.sendMessageLhiaSwitch(data)
                .flatMap(response -> {
                    log.info("Respuesta de Lhia: {}", response);
                    return Mono.just(data);
                });
    }

    /**
     * Forwards the raw webhook body keeping only this entry's messaging event, so the bot gets
     * neither the other senders' events nor the same event twice. An empty result is enough
     * because the caller uses then().
     */
    private Mono<ExtractDataEntry> handleNormalCase(ExtractDataEntry data, JsonNode bodyWebhookMessenger) {
        log.info("Notificando mensaje a Botpress");
        String API_URL  = env.getProperty("botpress.webhook.messenger");
        // Works on a deep copy so that the shared webhook body, which the other entries of the
        // same request also read, is not altered by the pruning below.
        JsonNode body = bodyWebhookMessenger.deepCopy();
        body.path("entry").forEach(entryNode -> {
            // A missing or non-array messaging field is left untouched.
            if (entryNode.path("messaging") instanceof ArrayNode messaging) {
                // Each node is re-parsed with the same labelling and mapping that parseEntries
                // uses and compared through MessageData.equals; both sides must keep coming from
                // those helpers for the match to hold.
                messaging.removeIf(messagingNode -> !data.getMessaging().equals(
                        Utils.mapToMessagingMessenger(messagingNode, Utils.identifyMessageType(messagingNode))));
            }
        });
        return apiBotpressService.notifyWebHook(body,  API_URL)
                .flatMap(response -> {
                    log.info("Respuesta de Botpress: {}", response);
                    return Mono.empty();
                });
    }

    //  NOTIFICAR MENSAJE A LHIAFLOW
    private Mono<ExtractDataEntry> handleAsesorCase(ExtractDataEntry data) {
        // Takes the callback id stored for the sender's conversation, or the
        // tsa.canal.callback.atencion property when none is found, then fetches the message text
        // and the sender's name. If either of those two lookups completes empty, nothing is sent
        // and the handler completes empty, which still lets the history save run.
        log.info("Notificando mensaje a LhiaFlow");
        // CREAR LHIA REQUEST
        //  SOLICITAR EL CALLBACK_ID
        String defaultCallbackId = env.getProperty("tsa.canal.callback.atencion");
        String messageType = data.getMessageType();
        return stateConversationService.getCallbackIdFromConversationId(data.getMessaging().getSenderId())
                .defaultIfEmpty(defaultCallbackId)
                .flatMap(callbackId -> {
                    log.info("CallbackId: {}", callbackId);
                    return historyConversationItemService.extractMessageFromDataEntry(data)
                            .flatMap(message -> historyConversationItemService.getNameFromApiMeta(data.getMessaging().getSenderId())
                                    .flatMap(nick -> {
                                        //  SI EL MENSAJE ES DE TIPO MEDIA SE ENVIA CADA ARCHIVO
                                        if(messageType.equals(MessageTypeUtils.MEDIA_MESSAGE)) {
                                            var files = data.getMessaging().getFiles();
                                            // Sends one request per attachment, in parallel, with
                                            // the attachment's type and URL instead of text; the
                                            // responses are discarded and the entry is returned
                                            // after all finish. An empty file list sends nothing
                                            // and still returns the entry.
                                            return Flux.fromIterable(files).flatMap(file-> {
                                                var lhiaFlowRequest = LhiaFlowRequest.builder()
                                                        .channel(PlatformEnum.MESSENGER.getPlatform())
                                                        .nick(nick)
                                                        .conversationChatId(data.getMessaging().getSenderId())
                                                        .callbackId(callbackId)
                                                        .type(file.getType())
                                                        .file(file.getUrl())
                                                        .build();
                                                return apiLhiaFLowService.sendMesssageToAsesor(lhiaFlowRequest)
                                                        .flatMap(response -> {
                                                            log.info("Respuesta de LhiaFlow: {}", response);
                                                            return Mono.just(data);
                                                        });
                                            }).collectList().thenReturn(data);
                                        }else {
                                            // Every non-media label, replies and postbacks
                                            // included, is sent as type text carrying the
                                            // extracted message.
                                            var lhiaFlowRequest = LhiaFlowRequest.builder()
                                                    .channel(PlatformEnum.MESSENGER.getPlatform())
                                                    .nick(nick)
                                                    .conversationChatId(data.getMessaging().getSenderId())
                                                    .callbackId(callbackId)
                                                    .type("text")
                                                    .message(message)
                                                    .build();
                                            return apiLhiaFLowService.sendMesssageToAsesor(lhiaFlowRequest)
                                                    .flatMap(response -> {
                                                        log.info("Respuesta de LhiaFlow: {}", response);
                                                        return Mono.just(data);
                                                    });
                                        }
            }));
        });
    }

    /**
     * Spring injects every collaborator here; the fields are final, so none is reassigned
     * afterwards.
     */
    public WebhookServiceImpl(final StateConversationService stateConversationService, final HistoryConversationItemService historyConversationItemService, final ApiBotpressService apiBotpressService, final ApiLhiaFLowService apiLhiaFLowService, final LhiaProcessService lhiaProcessService, final MessagesMessengerService messagesMessengerService, final ThinkAgentService thinkAgentService, final Environment env) {
        this.stateConversationService = stateConversationService;
        this.historyConversationItemService = historyConversationItemService;
        this.apiBotpressService = apiBotpressService;
        this.apiLhiaFLowService = apiLhiaFLowService;
        this.lhiaProcessService = lhiaProcessService;
        this.messagesMessengerService = messagesMessengerService;
        this.thinkAgentService = thinkAgentService;
        this.env = env;
    }
}
