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
import com.selvevik.marci.utils.MessageTypeUtils;
import com.selvevik.marci.utils.PlatformEnum;
import com.selvevik.marci.utils.StatusUtil;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Relays messages both ways between Messenger users and ThinkAgent advisors, tracking conversation
 * state and history.
 */
@Service
@RequiredArgsConstructor
public class ThinkAgentServiceImpl implements ThinkAgentService {

  private static final Logger log = LoggerFactory.getLogger(ThinkAgentServiceImpl.class);
  private final TsaApiService tsaApiService;
  private final StateConversationService stateConversationService;
  private final HistoryConversationItemService historyConversationItemService;
  private final Environment env;
  private final MessagesMessengerService messagesMessengerService;
  private final ConversationDAO conversationDAO;

  @Override
  public Mono<ResponseEntity<String>> sendMessageToTAS(
      final ExtractDataEntry dataMessageMeta) {

    log.info("Data message meta: {}", dataMessageMeta);
    String userId = dataMessageMeta.getMessaging().getSenderId();
    RequestMessageModel requestMessageModel = new RequestMessageModel();
    RequestMessageModel.Payload payload = new RequestMessageModel.Payload();
    requestMessageModel.setType("message");
    requestMessageModel.setId(userId);
    requestMessageModel.setPayload(payload);
    requestMessageModel.setChannel(PlatformEnum.MESSENGER.getPlatform());

    // Replies are sent as plain text. The replied-to message is attached later in sendMessage.
    if (dataMessageMeta.getMessageType().equals(MessageTypeUtils.TEXT_MESSAGE)
        || dataMessageMeta.getMessageType().equals(MessageTypeUtils.REPLY_MESSAGE)) {
      requestMessageModel.getPayload().setType(MessageTypeUtils.TEXT_TYPE);
      requestMessageModel.getPayload().setContent(dataMessageMeta.getMessaging().getMessage());
      return sendMessage(dataMessageMeta, requestMessageModel);
    } else {
      // Each attached file is sent as a separate message with its own payload copy
      List<MediaFileType> files = dataMessageMeta.getMessaging().getFiles();
      // An empty file list sends nothing and still answers OK. Files are sent concurrently, so
      // their arrival order is not guaranteed.
      return Flux.fromIterable(files)
          .flatMap(file -> {
            // sendMessage sets the nick and replied message on the model it gets, and flatMap may
            // run several files at once, so each file needs its own model and payload.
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

  private Mono<ResponseEntity<String>> sendMessage(
      final ExtractDataEntry dataMessageMeta,
      final RequestMessageModel requestMessageModel) {
    // Used when the conversation has no stored callback.
    String defaultCallback = env.getProperty("tsa.canal.callback.default");
    String userId = dataMessageMeta.getMessaging().getSenderId();

    // Conversations without a stored name are sent with the nick "N/A".
    return conversationDAO.getNameByConversationId(userId)
        .switchIfEmpty(Mono.just("N/A"))
        .flatMap(name -> {
          requestMessageModel.setNick(name);

          if (dataMessageMeta.getMessaging().getReplyTo() != null) {
            // If no stored message matches the reply id, this Mono is empty and nothing reaches
            // ThinkAgent for this message.
            return historyConversationItemService.getMessageByMetaId(
                    dataMessageMeta.getMessaging().getReplyTo())
                .flatMap(message -> {
                  log.info("The message replied is: {}", message);
                  requestMessageModel.getPayload().setRepliedMessage(message);
                  return conversationDAO.getCallbackByConversationId(userId)
                      .defaultIfEmpty(defaultCallback)
                      .flatMap(callbackId -> sendMessageToTAS(requestMessageModel, callbackId));
                });
          } else {
            return conversationDAO.getCallbackByConversationId(userId)
                .defaultIfEmpty(defaultCallback)
                .flatMap(callbackId -> sendMessageToTAS(requestMessageModel, callbackId));
          }
        });
  }

  @Override
  public Mono<ResponseEntity<String>> sendMessageToMessengerFromTSA(
      final RequestMessageModel requestMessageModel) {
    return processMessageToTsa(requestMessageModel)
        .flatMap(response -> {
          log.info("Message sent to messenger: {}", response);
          HistoryConversationItem historyConversationItem = new HistoryConversationItem(
              requestMessageModel.getId(),
              requestMessageModel.getChannel(),
              response.getBody(),
              requestMessageModel.getPayload().getContent(), StatusUtil.ST_ASESOR,
              StatusUtil.ST_THINKAGENT, requestMessageModel.getNick());
          // History is saved only after the Messenger send succeeds, and only once the state
          // update completes. The Messenger response body is stored as the item's id.
          return stateConversationService
              .updateStateByConversationId(requestMessageModel.getId(), StatusUtil.ST_THINKAGENT)
              .then(historyConversationItemService.save(historyConversationItem))
              .thenReturn(response);
        });
  }

  private Mono<ResponseEntity<String>> processMessageToTsa(
      final RequestMessageModel requestMessageModel) {
    String userId = requestMessageModel.getId();

    switch (requestMessageModel.getPayload().getType()) {
      case "text":
        String textMessage = requestMessageModel.getPayload().getContent();
        // Matched in upper case, so letter case does not matter. After the rating prompt is sent,
        // the conversation goes back to the normal state.
        if (textMessage.toUpperCase().contains("POR FAVOR CALIFICA ESTA CONVERSACI")) {
          return messagesMessengerService.sendTextMessage(userId, textMessage)
              .flatMap(messageMetaId -> {
                log.info("Meta message id: {}", messageMetaId);
                return stateConversationService.updateStateByConversationId(userId,
                        StatusUtil.ST_NORMAL)
                    .map(response -> messageMetaId);
              });
        } else if (textMessage.toUpperCase().contains("ESTE MENSAJE SE HA ELIMINADO")) {
          log.info("Mensaje de eliminación ignorado");
          // Deletion notices are not forwarded. A random UUID becomes the response body so the
          // caller still has an id to store in history.
          return Mono.just(ResponseEntity.ok(UUID.randomUUID().toString()));
        }
        return messagesMessengerService.sendTextMessage(userId, textMessage);
      case "image":
        return messagesMessengerService.sendIndividualFileMessage(userId, MessageTypeUtils.IMAGE_TYPE,
            requestMessageModel.getPayload().getContent());
      case "video":
        return messagesMessengerService.sendIndividualFileMessage(userId, MessageTypeUtils.VIDEO_TYPE,
            requestMessageModel.getPayload().getContent());
      case "document":
        return messagesMessengerService.sendIndividualFileMessage(userId, MessageTypeUtils.DOCUMENT_TYPE,
            requestMessageModel.getPayload().getContent());
      case "audio":
        return messagesMessengerService.sendIndividualFileMessage(userId, MessageTypeUtils.AUDIO_TYPE,
            requestMessageModel.getPayload().getContent());
      // Any unrecognised payload type is sent to Messenger as text holding the content.
      default:
        String unknowTextMessage = requestMessageModel.getPayload().getContent();
        return messagesMessengerService.sendTextMessage(userId, unknowTextMessage);
    }
  }

  /**
   * The TSA response is only logged. Callers always get the same fixed OK body.
   */
  public Mono<ResponseEntity<String>> sendMessageToTAS(
      final RequestMessageModel requestMessageModel, String callbackId) {
    return tsaApiService
        .sendMesssageToAsesor(requestMessageModel, callbackId)
        .flatMap(response -> {
          log.info("response webhook {}", response);
          return Mono.just(ResponseEntity.ok("Message sent to ThinkAgent"));
        });
  }

  @Override
  public Mono<ResponseEntity<String>> redirectLhiaConversationToTSA(
      final RequestMessageModel requestMessageModel) {
    String status = StatusUtil.ST_THINKAGENT;
    // Redirected conversations always use the sales callback, never a per-conversation one.
    String callbackId = env.getProperty("tsa.canal.callback.ventas");
    requestMessageModel.setChannel(PlatformEnum.MESSENGER.getPlatform());
    return sendMessageToTAS(requestMessageModel, callbackId)
        .flatMap(response -> {
          log.info("response webhook {}", response);
          // The state changes to ThinkAgent only after the TSA call succeeds.
          return stateConversationService
              .updateStateByConversationId(requestMessageModel.getId(),
                  status)
              .then(Mono.just(ResponseEntity.ok("Message sent to ThinkAgent")));
        });
  }
}
