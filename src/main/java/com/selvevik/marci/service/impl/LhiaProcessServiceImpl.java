/*
 * Passes an incoming Messenger message to the LHIA service and relays the answer back to the
 * sender. sendMessageLhiaSwitch builds the request and picks a path: requests with an activity,
 * which only postbacks get, go to the event endpoint, all others to the question endpoint. Both
 * paths fetch a token, call the service, send text, product cards or buttons through the messenger
 * service, and store each sent message as a history item via processMessageAndSave. Every branch
 * except the redirect one then signs out with the token's refresh token; errors are logged and
 * rethrown wrapped in RuntimeException.
 */
package com.selvevik.marci.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvevik.marci.Documents.HistoryConversationItem;
import com.selvevik.marci.client.lhia.service.ApiLhiaService;
import com.selvevik.marci.data.conversation.TextMessageRequest;
import com.selvevik.marci.data.tsa.RequestMessageModel;
import com.selvevik.marci.messenger.data.lhia.RequestQuestionLhia;
import com.selvevik.marci.messenger.data.lhia.ResponseLhia;
import com.selvevik.marci.messenger.data.messages.ElementMessenger;
import com.selvevik.marci.messenger.data.messages.attachments.buttons.ButtonMessenger;
import com.selvevik.marci.messenger.data.messages.extractData.ExtractDataEntry;
import com.selvevik.marci.messenger.service.MessagesMessengerService;
import com.selvevik.marci.service.ButtonBuilderMetaService;
import com.selvevik.marci.service.HistoryConversationItemService;
import com.selvevik.marci.service.HistoryConversationService;
import com.selvevik.marci.service.LhiaProcessService;
import com.selvevik.marci.service.ThinkAgentService;
import com.selvevik.marci.utils.BuildLhiaMessageUtils;
import com.selvevik.marci.utils.EventLhiaEnum;
import com.selvevik.marci.utils.EventsUtils;
import com.selvevik.marci.utils.MessageTypeUtils;
import com.selvevik.marci.utils.PlatformEnum;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Slf4j
@Service
public class LhiaProcessServiceImpl implements LhiaProcessService {

    /**
     * Supplies the lhia.api.role and lhia.api.user properties copied into every request; a missing
     * property yields null.
     */
    private final Environment env;
    private final ApiLhiaService apiLhiaService;
    private final HistoryConversationItemService historyConversationItemService;
    private final MessagesMessengerService messagesMessengerService;
    private final ButtonBuilderMetaService builderMetaService;
    private final ObjectMapper objectMapper;
    /**
     * Used only to look up the stored nick when a conversation is handed to the agent service.
     */
    private final HistoryConversationService historyConversationService;
    /**
     * Receives the conversation when the answer equals the redirect key.
     */
    private final ThinkAgentService thinkAgentService;

    /**
     * The message text always becomes the question; the sender id becomes idPlatform and the
     * platform is fixed to Messenger's value.
     */
    private RequestQuestionLhia buildRequestQuestionLhia( ExtractDataEntry data){
        log.info("building request to lhia with type {}", data.getMessageType());
        String descripcion = env.getProperty("lhia.api.role");
        String usuario = env.getProperty("lhia.api.user");
        RequestQuestionLhia requestToLhia = new RequestQuestionLhia();
        String messageToLhia = data.getMessaging().getMessage();
        if (data.getMessageType().equals(MessageTypeUtils.POSTBACK_MESSAGE)){
            // Setting activity is the only signal sendMessageLhiaSwitch reads to choose the event
            // path; a postback whose message is null leaves activity null and so takes the
            // question path.
            requestToLhia.setActivity(messageToLhia);
        }
        requestToLhia.setQuestion(messageToLhia);
        requestToLhia.setDescripcion(descripcion);
        requestToLhia.setUsuario(usuario);
        requestToLhia.setIdPlatform(data.getMessaging().getSenderId());
        requestToLhia.setPlatform(PlatformEnum.MESSENGER.getPlatform());
        return requestToLhia;
    }

    /**
     * Both paths' results are dropped by then(), so the caller only learns of completion or of the
     * wrapped error.
     */
    @Override
    public Mono<Void> sendMessageLhiaSwitch(ExtractDataEntry data) {
        RequestQuestionLhia requestToLhia = buildRequestQuestionLhia(data);
        log.info("request lhia event {}", requestToLhia);
        if(requestToLhia.getActivity() == null){
            return sendMessageToLHIA(requestToLhia, data).then();
        }else{
            return sendMessageToLHIAEvents(requestToLhia, data).then();
        }
    }

  /**
   * Returns Mono<?> because the button branch ends with the messenger response of the last stored
   * message, while the other branches end with the LHIA response.
   */
  private Mono<?> sendMessageToLHIAEvents(RequestQuestionLhia requestToLhia, ExtractDataEntry data) {
    log.info("LOADING EVENT TO LHIA WITH INFO: {}", requestToLhia);
    String platformUserId = data.getMessaging().getSenderId();
    return apiLhiaService.getToken()
            .flatMap(tokenModel -> apiLhiaService.sendEventToLhia(requestToLhia, tokenModel.getAccessToken())
                    .flatMap(responseLhia -> {
                        log.info("responseLhia service {}", responseLhia);
                        // A successful response without a payload falls to the else branch below,
                        // which only signs out.
                        if(responseLhia.getSuccess() && responseLhia.getPayload() != null) {
                            String lhiaEventMessage = responseLhia.getPayload().getMessage();
                            TextMessageRequest templateInitMessage = new TextMessageRequest();
                            templateInitMessage.setPhoneNumber(requestToLhia.getIdPlatform());
                            templateInitMessage.setMessage(lhiaEventMessage);
                            // Buttons are used only when hasEvent is set and the builder returns
                            // at least one button; otherwise control drops to the plain-text send
                            // below.
                            if (responseLhia.getPayload().getHasEvent()) {
                                List<String> events = responseLhia.getPayload().getEvents();
                                String eventTitle = responseLhia.getPayload().getTitleEvent();
                                List<ButtonMessenger> buttons = builderMetaService.generateListButtonFromEvent(events);
                                if(buttons != null && !buttons.isEmpty()) {
                                    // Order: send the text, store it, sign out, then send the
                                    // button template and store a summary of it. Sign-out
                                    // therefore happens before the template is sent, and this
                                    // branch ends with the template's messenger response rather
                                    // than responseLhia.
                                    return messagesMessengerService.sendTextMessage(platformUserId, lhiaEventMessage)
                                            .flatMap(textMessageResponse -> processMessageAndSave(textMessageResponse, requestToLhia, lhiaEventMessage, data)
                                                    .then(apiLhiaService.getSignOut(tokenModel.getRefreshToken()).thenReturn(responseLhia))
                                            .then(messagesMessengerService.sendGenericTemplateMessageButtons(platformUserId, eventTitle, buttons))
                                            .flatMap(responseMeta -> {
                                                // Stores the offered choices as text, e.g. buttons
                                                // titled A and B give "Eventos: A, B".
                                                String concatenatedEvents = "Eventos: " + buttons.stream()
                                                        .map(ButtonMessenger::getTitle)
                                                        .collect(Collectors.joining(", "));
                                                return processMessageAndSave(responseMeta, requestToLhia, concatenatedEvents, data);
                                            }));
                                }
                            }
                            // Reached when hasEvent is false or no buttons were built; stores the
                            // sent text, then signs out.
                            return messagesMessengerService.sendTextMessage(platformUserId, lhiaEventMessage)
                                    .flatMap(textMessageResponse -> processMessageAndSave(textMessageResponse, requestToLhia, lhiaEventMessage, data)
                                            .then(apiLhiaService.getSignOut(tokenModel.getRefreshToken()).thenReturn(responseLhia)));
                        }
                        else{
                            // An unsuccessful response still relays its payload message to the
                            // user and stores it. Without a payload there is nothing to relay, so
                            // it only signs out.
                            if (responseLhia.getPayload() == null) {
                                return apiLhiaService.getSignOut(tokenModel.getRefreshToken()).thenReturn(responseLhia);
                            }
                            String lhiaEventMessage = responseLhia.getPayload().getMessage();
                            return messagesMessengerService.sendTextMessage(platformUserId, lhiaEventMessage)
                                    .flatMap(textMessageResponse -> processMessageAndSave(textMessageResponse, requestToLhia, lhiaEventMessage, data)
                                            .then(apiLhiaService.getSignOut(tokenModel.getRefreshToken()).thenReturn(responseLhia)));
                        }
                    })).onErrorResume(e -> handleError(e, "Error in sendMessageToLHIA"));
                }


    /**
     * Outcomes are checked in order: a redirect answer wins over any products, and products win
     * over plain text.
     */
    private  Mono<ResponseLhia> sendMessageToLHIA(RequestQuestionLhia requestToLhia, ExtractDataEntry data) {
        String platformUserId = data.getMessaging().getSenderId();
        return apiLhiaService.getToken()
                .flatMap(tokenModel -> apiLhiaService.sendMesssageToLhia(requestToLhia, tokenModel.getAccessToken())
                        .flatMap(responseLhia -> {
                            log.info("responseLhia service {}", responseLhia);
                            // The answer is matched case-insensitively against the redirect key,
                            // and a null answer skips the check.
                            if (responseLhia.getResponse() != null &&
                                    responseLhia.getResponse().equalsIgnoreCase(EventLhiaEnum.REDIRECT_ASESOR.getKey())){
                                    log.info("redirecting to asesor");
                                    // When no conversation exists for the sender the nick lookup
                                    // is empty, so nothing is forwarded, no sign-out runs and the
                                    // method completes empty.
                                    return historyConversationService.getNameFromConversation(platformUserId)
                                            .flatMap(nickname -> {
                                                RequestMessageModel requestMessageModel = RequestMessageModel.responseConversationFromLHIA(
                                                        platformUserId, MessageTypeUtils.TYPE_MESSAGE, nickname, MessageTypeUtils.TYPE_TEXT,
                                                        EventsUtils.REDIRECCION_LHIA_ASESOR
                                                );
                                                // Only the agent handoff is awaited; no message is
                                                // sent to the user or stored in this branch.
                                                return thinkAgentService.redirectLhiaConversationToTSA(requestMessageModel).thenReturn(responseLhia);
                                            });
                            }
                            if (responseLhia.getListProductVectorial() != null && !responseLhia.getListProductVectorial().isEmpty()) {
                                // Mono.when subscribes to every per-product pipeline and completes
                                // once all finish, so cards are not sent in a guaranteed order,
                                // and a failure in any one fails the whole step and skips the
                                // sign-out.
                                return Mono.when(responseLhia.getListProductVectorial().stream()
                                        .map(productVectorial -> {
                                            // Since the list is non-empty, every product takes one
                                            // of these two branches; with several products each
                                            // gets a plain card, and its summary is stored as
                                            // text.
                                            if (responseLhia.getListProductVectorial().size() > 1){
                                                String messaje = this.getMessageBuildFromProductLhia(productVectorial);
                                                List<ElementMessenger> elements = BuildLhiaMessageUtils.buildCardProduct(productVectorial);
                                                return messagesMessengerService.sendGenericTemplateMessage(platformUserId,elements)
                                                        .flatMap(responseMeta -> processMessageAndSave(responseMeta, requestToLhia, messaje, data));
                                            }
                                            else if(responseLhia.getListProductVectorial().size() == 1){
                                                // Example: answer X and one product titled T priced
                                                // 10 store "Event:X\nProducto: Producto Encontrado:
                                                // T\nPrecio: 10\n"; the "\n".concat only prefixes
                                                // the product part and yields the same text as plain
                                                // concatenation.
                                                String messaje = "Event:" + responseLhia.getResponse() + "\n".concat("Producto: " + this.getMessageBuildFromProductLhia(productVectorial));
                                                String event = responseLhia.getResponse();
                                                // The single-product card also receives the raw
                                                // answer string as its event.
                                                List<ElementMessenger> elements = BuildLhiaMessageUtils.buildCardProductEvent(productVectorial,event);
                                                return messagesMessengerService.sendGenericTemplateMessage(platformUserId,elements)
                                                        .flatMap(responseMeta -> processMessageAndSave(responseMeta, requestToLhia, messaje, data));
                                            }
                                            return  Mono.empty();
                                        }).collect(Collectors.toList()))
                                         .then(apiLhiaService.getSignOut(tokenModel.getRefreshToken())
                                         .thenReturn(responseLhia));
                            } else{
                                // Neither redirect nor products: the answer text is sent and
                                // stored as is, then the token is signed out.
                                return messagesMessengerService.sendTextMessage(platformUserId, responseLhia.getResponse())
                                        .flatMap(responseMeta -> processMessageAndSave(responseMeta, requestToLhia, responseLhia.getResponse(), data))
                                        .flatMap(ignore -> apiLhiaService.getSignOut(tokenModel.getRefreshToken())
                                                .thenReturn(responseLhia))
                                        .onErrorResume(e -> handleError(e, "Error in sendMessageToLHIA"));
                            }
                        })).onErrorResume(e -> handleError(e, "Error in sendMessageToLHIA"));
    }

    /**
     * Builds the stored summary, e.g. title T and price 10 give "Producto Encontrado: T\nPrecio:
     * 10\n"; the price is rendered through string concatenation.
     */
    private  String  getMessageBuildFromProductLhia(ResponseLhia.LhiaProduct product){
        return "Producto Encontrado: " + product.getTitulo() + "\nPrecio: " + product.getPrecio() + "\n";
    }

    /**
     * The message is stored whatever the send status: a 2xx reply's body is taken unchanged as the
     * message id, and any other status gets a random UUID. The original response is re-emitted
     * after the save, so callers keep chaining on it.
     */
    private Mono<ResponseEntity<String>> processMessageAndSave(ResponseEntity<String> responseMeta,
                                                               RequestQuestionLhia requestToLhia,
                                                               String message, ExtractDataEntry data) {
        log.info("responseMeta {}", responseMeta.getBody());
        if (responseMeta.getStatusCode().is2xxSuccessful()) {
            String messageId = responseMeta.getBody();
            return saveHistoryConversationsLhia(requestToLhia, messageId, message, data).thenReturn(responseMeta);
        } else {
            return saveHistoryConversationsLhia(requestToLhia, UUID.randomUUID().toString(), message, data).thenReturn(responseMeta);
        }
    }

    private Mono<String> getMessageIdFromResponseMeta(String responseJson) {
    return Mono.fromCallable(() -> {
            try {
                log.info("Parsing response message: {}", responseJson);
                JsonNode jsonNode = objectMapper.readTree(responseJson);
                return jsonNode.has("message_id")
                        ? jsonNode.get("message_id").asText()
                        : UUID.randomUUID().toString(); // Valor por defecto
            } catch (Exception e) {
                log.error("Error parsing JSON response: {}", e.getMessage());
                return UUID.randomUUID().toString(); // Valor por defecto en caso de error
            }
        }).onErrorReturn(UUID.randomUUID().toString());
    }

    /**
     * A null messageId, such as an empty 2xx body, is replaced by a random UUID so every stored
     * item carries an id.
     */
    private Mono<Void> saveHistoryConversationsLhia(RequestQuestionLhia requestToLhia,
                                                    String messageId,
                                                    String message,
                                                    ExtractDataEntry data) {
        // Validate messageId
        String metaMessageId = (messageId == null) ? UUID.randomUUID().toString() : messageId;

        // The item gets the platform id and platform from the request and the constant "LHIA" in
        // its last two arguments.
        HistoryConversationItem lhiaHistoryConversationItem =
                new HistoryConversationItem(
                        requestToLhia.getIdPlatform(),
                        requestToLhia.getPlatform(),
                        metaMessageId,
                        message,
                        "LHIA",
                        "LHIA"
                );

        log.info("saving history conversation item {}", lhiaHistoryConversationItem);

        // A failed save surfaces as an error in the send pipeline that called
        // processMessageAndSave.
        return historyConversationItemService.save(lhiaHistoryConversationItem);
    }

    /**
     * Logs with the stack trace and fails with a RuntimeException carrying the same text and the
     * original cause; the type parameter lets it replace a Mono of any type.
     */
    private <T> Mono<T> handleError(Throwable e, String errorMessage) {
        log.error(errorMessage, e);
        return Mono.error(new RuntimeException(errorMessage, e));
    }

    /**
     * Spring injects all eight collaborators through this single constructor.
     */
    public LhiaProcessServiceImpl(final Environment env,
                                  final ApiLhiaService apiLhiaService,
                                  final HistoryConversationItemService historyConversationItemService,
                                  final MessagesMessengerService messagesMessengerService,
                                  final ButtonBuilderMetaService builderMetaService,
                                  final ObjectMapper objectMapper,
                                  final HistoryConversationService historyConversationService, final ThinkAgentService thinkAgentService) {
        this.env = env;
        this.apiLhiaService = apiLhiaService;
        this.historyConversationItemService = historyConversationItemService;
        this.messagesMessengerService = messagesMessengerService;
        this.builderMetaService = builderMetaService;
        this.objectMapper = objectMapper;
        this.historyConversationService = historyConversationService;
        this.thinkAgentService = thinkAgentService;
    }
}
