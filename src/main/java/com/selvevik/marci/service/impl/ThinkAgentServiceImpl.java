/*
 * Forwards messenger user messages to the TSA agent service and relays TSA replies back to
 * messenger users. Each incoming entry becomes one RequestMessageModel for a text, or one per
 * attached file, with the nick taken from the stored conversation name and the callback from the
 * stored conversation or a configured default, and is posted through TsaApiService. Replies from
 * TSA are dispatched by payload type to messenger. The conversation state is then updated and a
 * history item saved with the returned message id. Every state change here goes through
 * StateConversationService.updateStateByConversationId, which only writes for conversations that
 * already have a stored status.
 */
package com.selvevik.marci.service.impl;

import com.selvevik.marci.Documents.HistoryConversationItem;
import com.selvevik.marci.Repository.Services.ConversationDAO;
import com.selvevik.marci.client.tsa.TsaApiService;
import com.selvevik.marci.data.tsa.RequestMessageModel;
import com.selvevik.marci.messenger.data.messages.extractData.ExtractDataEntry;
import com.selvevik.marci.messenger.data.messages.extractData.MediaFileType;
import com.selvevik.marci.messenger.service.MessagesMessengerService;
import com.selvevik.marci.service.HistoryConversationItemService;
import com.selvevik.marci.service.StateConversationService;
import com.selvevik.marci.service.ThinkAgentService;
import com.selvevik.marci.utils.EventsUtils;
import com.selvevik.marci.utils.MessageTypeUtils;
import com.selvevik.marci.utils.PlatformEnum;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import static com.selvevik.marci.utils.StatusUtil.*;

/**
 * Spring service wired through the Lombok constructor. All collaborators are final and set once,
 * and the class keeps no per-request state in fields.
 */
@Service
@AllArgsConstructor
public class ThinkAgentServiceImpl implements ThinkAgentService {

    private static final Logger log = LoggerFactory.getLogger(ThinkAgentServiceImpl.class);

    private final TsaApiService tsaApiService;

    private final StateConversationService stateConversationService;

    private final HistoryConversationItemService historyConversationItemService;

    /**
     * Supplies the callback ids: tsa.canal.callback.default as the fallback in sendMessage, and
     * tsa.canal.callback.ventas for every LHIA redirect.
     */
    private final Environment env;

    private final MessagesMessengerService messagesMessengerService;

    /**
     * Used directly to read the stored nick and callback of a conversation. State writes go
     * through stateConversationService instead.
     */
    private final ConversationDAO conversationDAO;

    @Override
    public Mono<ResponseEntity<String>> sendMessageToTAS(ExtractDataEntry dataMessageMeta) {
        log.info("Data message meta: {}", dataMessageMeta);

        String userId = dataMessageMeta.getMessaging().getSenderId();
        // One model is built with the fields every outgoing message shares: type "message", the
        // sender id as conversation id, and the messenger channel. The payload type and content
        // are filled in per branch below.
        RequestMessageModel requestMessageModel = new RequestMessageModel();
        RequestMessageModel.Payload payload = new RequestMessageModel.Payload();
        requestMessageModel.setType("message");
        requestMessageModel.setId(userId);
        requestMessageModel.setPayload(payload);
        requestMessageModel.setChannel(PlatformEnum.MESSENGER.getPlatform());


        // Text and reply entries go out as a single text message. Any other message type is
        // treated as a carrier of files and is sent once per attached file.
        if (dataMessageMeta.getMessageType().equals(MessageTypeUtils.TEXT_MESSAGE) || dataMessageMeta.getMessageType().equals(MessageTypeUtils.REPLY_MESSAGE)) {
            requestMessageModel.getPayload().setType(MessageTypeUtils.TEXT_TYPE);
            requestMessageModel.getPayload().setContent(dataMessageMeta.getMessaging().getMessage());
            return sendMessage(dataMessageMeta, requestMessageModel);
        } else {
            List<MediaFileType> files = dataMessageMeta.getMessaging().getFiles();
            // Files are sent concurrently through flatMap, so each file gets its own copy of the
            // model and of its payload. Lombok's toBuilder copies fields shallowly, so without the
            // rebuilt payload all copies would share one payload object and the concurrent setType
            // and setContent calls would overwrite each other. The individual responses are
            // dropped, and a fixed OK is returned once all sends complete, including when the list
            // is empty.
            return Flux.fromIterable(files)
                    .flatMap(file -> {
                        // Clonar el objeto usando el builder
                        RequestMessageModel clonado = requestMessageModel.toBuilder()
                                .payload(requestMessageModel.getPayload().toBuilder().build())
                                .build();
                        clonado.getPayload().setType(MessageTypeUtils.TYPE_FILE);
                        clonado.getPayload().setContent(file.getUrl());
                        return sendMessage(dataMessageMeta, clonado);
                    })
                    .then(Mono.just(ResponseEntity.ok("Archivos enviados correctamente")));
        }

    }


    private Mono<ResponseEntity<String>> sendMessage(ExtractDataEntry dataMessageMeta, RequestMessageModel requestMessageModel) {
        // Fallback for conversations with no stored callback. It is a different property key from
        // the one StateConversationServiceImpl uses as its default.
        String defaultCallback = env.getProperty("tsa.canal.callback.default");
        String userId = dataMessageMeta.getMessaging().getSenderId();
        // A conversation with no stored name is sent with the nick "N/A". The nick is written onto
        // the passed model, so in the file branch each clone receives it separately.
        return conversationDAO.getNameByConversationId(userId).switchIfEmpty(Mono.just("N/A"))
                .flatMap(name -> {
                    requestMessageModel.setNick(name);

                    // A reply puts the text of the earlier message into the payload before the
                    // callback is looked up. After that, the callback lookup and the send are the
                    // same in both branches.
                    if (dataMessageMeta.getMessaging().getReplyTo() != null) {
                        // If no stored message matches the replied-to id, a fixed text stands in for
                        // it, so the reply is still forwarded.
                        return historyConversationItemService.getMessageByMetaId(dataMessageMeta.getMessaging().getReplyTo())
                                .flatMap(message -> {
                                    log.info("The message replied is: {}", message);
                                    requestMessageModel.getPayload().setRepliedMessage(message);
                                    return conversationDAO.getCallbackByConversationId(userId).defaultIfEmpty(defaultCallback)
                                            .flatMap(callbackId -> sendMessageToTAS(requestMessageModel, callbackId));
                                });
                    } else {
                        return conversationDAO.getCallbackByConversationId(userId).defaultIfEmpty(defaultCallback)
                                .flatMap(callbackId -> sendMessageToTAS(requestMessageModel, callbackId));
                    }
                });
    }

    @Override
    public Mono<ResponseEntity<String>> sendMessageToMessengerFromTSA(RequestMessageModel requestMessageModel) {
        return processMessageFromTsa(requestMessageModel);
    }

    /**
     * The state is updated before the history item is saved. updateStateByConversationId writes
     * nothing when the conversation has no stored status, yet the history is still
     * saved and the Meta id is still returned.
     */
    private Mono<String> updateAndSaveConversation(HistoryConversationItem historyConversationItem, String newState) {
        return stateConversationService.updateStateByConversationId(historyConversationItem.getIdPlatform(), newState)
                .then(historyConversationItemService.save(historyConversationItem))
                .thenReturn(historyConversationItem.getMessageMetaId());
    }

    /**
     * Sends a TSA reply to the messenger user named by the model id and records it. The history
     * item is created up front from the model's id, channel, content, nick and type. Each sending
     * branch then stores the messenger message id from the response body in the item before the
     * state update and the save.
     */
    private Mono<ResponseEntity<String>> processMessageFromTsa(RequestMessageModel requestMessageModel) {
        //Es usado para enviar el mensaje a messenger, retornar el id del mensaje y crear el mensaje en la base de datos

        String userId = requestMessageModel.getId();
        String messageType = requestMessageModel.getPayload().getType();

        HistoryConversationItem historyConversationItem =
                HistoryConversationItem.createNewRegisterForTSA(
                        requestMessageModel.getId(), requestMessageModel.getChannel(), requestMessageModel.getPayload().getContent(),
                        ST_ASESOR, ST_THINKAGENT, requestMessageModel.getNick(), messageType
                );

        // A null payload type makes this String switch throw NullPointerException, as Java does
        // for any switch on a null String. Unrecognised types fall through to the default branch
        // and are sent as plain text.
        return switch (messageType) {
            case "text" -> {

                String textMessage = requestMessageModel.getPayload().getContent();

                // Matching is done on the uppercased text, so a marker only matches if its
                // EventsUtils constant is uppercase. The closed-chat check comes first, so a text
                // containing both markers is handled as closed. It is still delivered to the user,
                // but the conversation state returns to ST_NORMAL instead of ST_THINKAGENT. A text
                // with only the deleted-message marker is neither sent nor saved, and the caller
                // receives a fresh random UUID as the body.
                if (textMessage.toUpperCase().contains(EventsUtils.CHAT_CERRADO_TSA)) {
                    yield messagesMessengerService.sendTextMessage(userId, textMessage)
                            .flatMap(messageMetaId -> {
                                log.info("Meta message id: {}", messageMetaId);
                                historyConversationItem.setMessageMetaId(messageMetaId.getBody());
                                return updateAndSaveConversation(historyConversationItem, ST_NORMAL)
                                        .thenReturn(messageMetaId);
                            });
                } else if (textMessage.toUpperCase().contains(EventsUtils.MENSAJE_ELIMINADO)) {
                    //Mensaje de eliminación, se ignora
                    log.info("Mensaje de eliminación ignorado");
                    //retornar id un id random
                    yield Mono.just(ResponseEntity.ok(UUID.randomUUID().toString()));
                } else {
                    yield messagesMessengerService.sendTextMessage(userId, textMessage)
                            .flatMap(messageMetaId -> {
                                log.info("Meta message id: {}", messageMetaId);
                                historyConversationItem.setMessageMetaId(messageMetaId.getBody());
                                return updateAndSaveConversation(historyConversationItem, ST_THINKAGENT)
                                        .thenReturn(messageMetaId);
                            });
                }
            }
            // Media types pass the payload content to sendIndividualFileMessage with the messenger
            // type constant for the case. Like plain text, they leave the conversation in
            // ST_THINKAGENT.
            case "image" ->
                    messagesMessengerService.sendIndividualFileMessage(userId, MessageTypeUtils.IMAGE_TYPE, requestMessageModel.getPayload().getContent())
                            .flatMap(messageMetaId -> {
                                log.info("Meta message id: {}", messageMetaId);
                                historyConversationItem.setMessageMetaId(messageMetaId.getBody());
                                return updateAndSaveConversation(historyConversationItem, ST_THINKAGENT)
                                        .thenReturn(messageMetaId);
                            });
            case "video" ->
                    messagesMessengerService.sendIndividualFileMessage(userId, MessageTypeUtils.VIDEO_TYPE, requestMessageModel.getPayload().getContent())
                            .flatMap(messageMetaId -> {
                                log.info("Meta message id: {}", messageMetaId);
                                historyConversationItem.setMessageMetaId(messageMetaId.getBody());
                                return updateAndSaveConversation(historyConversationItem, ST_THINKAGENT)
                                        .thenReturn(messageMetaId);
                            });
            case "document" ->
                    messagesMessengerService.sendIndividualFileMessage(userId, MessageTypeUtils.DOCUMENT_TYPE, requestMessageModel.getPayload().getContent())
                            .flatMap(messageMetaId -> {
                                log.info("Meta message id: {}", messageMetaId);
                                historyConversationItem.setMessageMetaId(messageMetaId.getBody());
                                return updateAndSaveConversation(historyConversationItem, ST_THINKAGENT)
                                        .thenReturn(messageMetaId);
                            });
            case "audio" ->
                    messagesMessengerService.sendIndividualFileMessage(userId, MessageTypeUtils.AUDIO_TYPE, requestMessageModel.getPayload().getContent())
                            .flatMap(messageMetaId -> {
                                log.info("Meta message id: {}", messageMetaId);
                                historyConversationItem.setMessageMetaId(messageMetaId.getBody());
                                return updateAndSaveConversation(historyConversationItem, ST_THINKAGENT)
                                        .thenReturn(messageMetaId);
                            });
            // Any other type, for example "sticker", takes this branch. Its content is sent as a
            // plain text message and recorded under that original type.
            default -> {
                String unknowTextMessage = requestMessageModel.getPayload().getContent();
                yield messagesMessengerService.sendTextMessage(userId, unknowTextMessage)
                        .flatMap(messageMetaId -> {
                            log.info("Meta message id: {}", messageMetaId);
                            historyConversationItem.setMessageMetaId(messageMetaId.getBody());
                            return updateAndSaveConversation(historyConversationItem, ST_THINKAGENT)
                                    .thenReturn(messageMetaId);
                        });
            }
        };
    }

    /**
     * Posts the model to the given callback. The TSA response is only logged, and the caller
     * always gets the same fixed OK body. If the TSA call completes empty, this Mono also
     * completes empty, and the caller's later steps do not run.
     */
    public Mono<ResponseEntity<String>> sendMessageToTAS(RequestMessageModel requestMessageModel, String callbackId) {
        return tsaApiService.sendMesssageToAsesor(requestMessageModel, callbackId)
                .flatMap(response -> {
                    log.info("response webhook {}", response);
                    return Mono.just(ResponseEntity.ok("Message sent to ThinkAgent"));
                });
    }

    @Override
    public Mono<ResponseEntity<String>> redirectLhiaConversationToTSA(RequestMessageModel requestMessageModel) {

        // Redirects always use the configured ventas callback and ignore any callback stored for
        // the conversation. They also force the messenger channel over whatever channel the model
        // carried.
        String callbackId = env.getProperty("tsa.canal.callback.ventas");
        requestMessageModel.setChannel(PlatformEnum.MESSENGER.getPlatform());

        return sendMessageToTAS(requestMessageModel, callbackId)
                .flatMap(response -> {
                    log.info("response webhook {}", response);
                    // The state changes only after the send succeeds, and only if the conversation
                    // already has a stored status.
                    return stateConversationService.updateStateByConversationId(requestMessageModel.getId(), ST_THINKAGENT)
                            .then(Mono.just(ResponseEntity.ok("Message sent to ThinkAgent")));
                });

    }


}
