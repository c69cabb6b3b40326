/*
 * Records conversation messages as HistoryConversationItem documents and reports on them. Webhook
 * entries go through saveConversationFromWebhookMessenger: it gets the sender's name from the Meta
 * API, turns the entry into display text, then calls save. saveHistoryConversations builds the
 * item from an LhiaFlowRequest instead. save fills in a missing nick, writes the item, then saves
 * a HistoryConversation for the same platform id. Reads use the repository for reply lookups and
 * paging, and the helper for date-range counts.
 */
package com.selvevik.marci.service.impl;

import com.selvevik.marci.Documents.HistoryConversation;
import com.selvevik.marci.Documents.HistoryConversationItem;
import com.selvevik.marci.Repository.HistoryConversationItemRepository;
import com.selvevik.marci.client.lhiaflow.LhiaFlowRequest;
import com.selvevik.marci.client.messenger.service.ApiMessengerService;
import com.selvevik.marci.data.conversation.PagedResponse;
import com.selvevik.marci.helpers.HistoryConversationItemHelper;
import com.selvevik.marci.messenger.data.messages.extractData.ExtractDataEntry;
import com.selvevik.marci.service.HistoryConversationItemService;
import com.selvevik.marci.service.HistoryConversationService;
import com.selvevik.marci.utils.MessageTypeUtils;
import com.selvevik.marci.utils.PlatformEnum;
import com.selvevik.marci.utils.StatusUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class HistoryConversationItemServiceImpl implements HistoryConversationItemService {

    private static final Logger log = LoggerFactory.getLogger(HistoryConversationItemServiceImpl.class);
    /**
     * The repository holds items; the conversation service holds per-user conversation records and
     * names; the helper runs the count queries; the API client resolves names from Meta.
     */
    private final HistoryConversationItemRepository historyConversationItemRepository;
    private final HistoryConversationService historyConversationService;
    private final HistoryConversationItemHelper historyConversationItemHelper;

    private final ApiMessengerService apiMessengerService;

    @Override
    public Mono<String> getMessageByMetaId(String metaId) {
        // When no item has that meta id, the result is the fixed Spanish fallback text rather than
        // an empty Mono.
        return historyConversationItemRepository.findByMessageMetaId(metaId).map(historyConversationItem -> {
            return historyConversationItem.getMessage();
        }).switchIfEmpty(Mono.just("No se encontró el mensaje respondido"));
    }

    @Override
    public Mono<String> getNameFromApiMeta(String conversationId){
       // Asks the Meta API only for the "name" field and emits the name from the response body.
       return apiMessengerService.getFacebookUserInfo(conversationId, "name").flatMap(it -> {
            return Mono.just(it.getBody().getName());
        });
    }

    @Override
    public Mono<Void> saveConversationFromWebhookMessenger(ExtractDataEntry dataEntry, String statusConversation){
        // The name lookup runs first. If it completes empty, nothing is extracted or saved and the
        // returned Mono completes empty. A name found here is passed on as the nick, so save
        // normally skips its own lookup.
        return getNameFromApiMeta(dataEntry.getMessaging().getSenderId()).flatMap(name -> {
            return extractMessageFromDataEntry(dataEntry).flatMap(message -> {
                HistoryConversationItem historyConversationItem = new HistoryConversationItem(
                        dataEntry.getMessaging().getSenderId(),
                        PlatformEnum.MESSENGER.getPlatform(),
                        dataEntry.getMessaging().getMessageId(),
                        message,
                        StatusUtil.ROL_USER,
                        statusConversation,
                        name);
                return save(historyConversationItem);
            });
        });
    }

    @Override
    public Mono<String> extractMessageFromDataEntry(ExtractDataEntry dataEntry) {

        String messageType = dataEntry.getMessageType();
        // Three cases: a reply combines the replied-to text with the new text, a plain text passes
        // through, and any other type becomes a placeholder naming that type.
        if (messageType.equals(MessageTypeUtils.REPLY_MESSAGE)) {
            // The private lookup has no fallback of its own, so defaultIfEmpty supplies "NO
            // ENCONTRADO" here. Example: stored "Hola" and incoming "Si" give "Mensaje de
            // respuesta: Hola\nMensaje original: Si".
            return getMessageByMessageMetaId(dataEntry.getMessaging().getReplyTo())
                    .defaultIfEmpty("NO ENCONTRADO")
                    .flatMap(message -> {
                        String fullMessage = "Mensaje de respuesta: " + message + "\nMensaje original: " + dataEntry.getMessaging().getMessage();
                        log.info("fullMessage: {}", fullMessage);
                        return Mono.just(fullMessage);
                    });
        }
        else if (messageType.equals(MessageTypeUtils.TEXT_MESSAGE)) {
            return Mono.just(dataEntry.getMessaging().getMessage());
        }
        else {
            // Example: type "image" gives "Archivo de tipo [image]". saveHistoryConversations
            // builds the same placeholder format when its message is null.
            return Mono.just("Archivo de tipo [" + dataEntry.getMessageType() + "]");
        }
    }

    private Mono<String> getMessageByMessageMetaId(String messageMetaId) {
        return historyConversationItemRepository.findByMessageMetaId(messageMetaId).map(HistoryConversationItem::getMessage);
    }

    @Override
    public Mono<Void> save(HistoryConversationItem historyConversationItem) {
        log.info("Attempting to save HistoryConversation with conversationId: {}", historyConversationItem.getIdPlatform());
        // A null nick is resolved first from the stored conversation and then from the Meta API. A
        // non-null nick, even an empty string, is used as given.
        Mono<String> nickMono = historyConversationItem.getNick() == null ? getNameIfNotExists(historyConversationItem.getIdPlatform())
                : Mono.just(historyConversationItem.getNick());

        return nickMono.flatMap(nick -> {
            // The nick is written onto the item before either save, so the item and the
            // HistoryConversation built below carry the same name.
            historyConversationItem.setNick(nick);
            // The item is saved first and the conversation record second. onErrorResume sits after
            // both, so a failure in either is logged and the Mono completes empty instead of
            // failing. Errors from the nick lookup happen outside this chain and still propagate.
            return historyConversationItemRepository.save(historyConversationItem)
                    .doOnSuccess(response -> log.info("UserResponse saved: {}", response))
                    .then(historyConversationService.save(new HistoryConversation(
                            historyConversationItem.getIdPlatform(),
                            historyConversationItem.getNick(),
                            historyConversationItem.getPlatform()
                    )))
                    .onErrorResume(error -> {
                        log.error("Error saving UserResponse: {}", error.getMessage());
                        return Mono.empty();
                    });
        });
    }

    private Mono<String> getNameIfNotExists(String conversationId) {
        // The Meta API is used only when the stored conversation yields no name.
        return historyConversationService.getNameFromConversation(conversationId)
                .switchIfEmpty(getNameFromApiMeta(conversationId));
    }

    @Override
    public Mono<PagedResponse<HistoryConversationItem>> getHistoryConversationItems(int page, int size, String sortDirection, String idPlatform) {

        // "desc".equalsIgnoreCase returns false for null, so a missing direction sorts ascending.
        Sort sort = "desc".equalsIgnoreCase(sortDirection) ? Sort.by("createdAt").descending() : Sort.by("createdAt").ascending();
        // Spring's PageRequest.of rejects a negative page or a size below 1 with
        // IllegalArgumentException.
        Pageable pageable = PageRequest.of(page, size, sort);

        // The count runs before the page query so that the total and the last-page flag match the
        // filter by idPlatform.
        return historyConversationItemRepository.countByIdPlatform(idPlatform)
                .flatMap(totalElements -> {
                    // Example: 45 items with size 10 gives ceil(4.5) = 5 pages, so page 4 is last.
                    // With 0 items totalPages is 0, and page 0 is already marked last.
                    int totalPages = (int) Math.ceil((double) totalElements / size);
                    boolean isLast = (page + 1) >= totalPages;
                    return historyConversationItemRepository.findAllByIdPlatform(idPlatform, pageable)
                            .collectList()
                            .map(content -> new PagedResponse<>(content, page, size, totalElements, totalPages, isLast));
                });
    }

    @Override
    public Flux<Map<String, Object>> getMessagesCountByDay(String startDateParam, String endDateParam) {
        return historyConversationItemHelper.getMessagesCountByDay(startDateParam, endDateParam);
    }

    @Override
    public Mono<Map<String, Object>> getReportInformationConversations(String startDateParam, String endDateParam) {


        // The four counts are built independently and run together through zip.
        Mono<Integer> usersSessionCountMono = historyConversationItemHelper.getUsersCountByDay(startDateParam, endDateParam);

        // BOT and LHIA messages are counted together under one bot total.
        Mono<Integer> messagesCountBot = historyConversationItemHelper.getMessagesCountByRoleAndDateRange(startDateParam, endDateParam, List.of("BOT", "LHIA"));
        Mono<Integer> messagesCountAssessor = historyConversationItemHelper.getMessagesCountByRoleAndDateRange(startDateParam, endDateParam, List.of("ASESOR"));
        Mono<Integer> messagesCountUser = historyConversationItemHelper.getMessagesCountByRoleAndDateRange(startDateParam, endDateParam, List.of("USER"));

        // Mono.zip emits only when all four sources emit; if any completes empty, the whole report
        // completes empty.
        return Mono.zip(usersSessionCountMono, messagesCountBot, messagesCountAssessor, messagesCountUser)
                .map(tuple -> {
                    Map<String, Object> result = new HashMap<>();
                    result.put("userSession", tuple.getT1());
                    result.put("messagesBot", tuple.getT2());
                    result.put("messagesAssessor", tuple.getT3());
                    result.put("messagesUser", tuple.getT4());
                    return result;
                });
    }

    @Override
    public Mono<Void> saveHistoryConversations(LhiaFlowRequest messageModel, String rol) {
        System.out.println(messageModel);
        // The role is upper-cased and the status is fixed to "CAMPANA". A null message is replaced
        // by the "Archivo de tipo [...]" placeholder built from the request type.
        HistoryConversationItem userHistoryConversation = new HistoryConversationItem(messageModel.getConversationChatId(),
                messageModel.getChannel(),
                messageModel.getMessageId(),
                messageModel.getMessage() != null ? messageModel.getMessage() : "Archivo de tipo [" + messageModel.getType() + "]",
                rol.toUpperCase(),
                "CAMPANA",
                messageModel.getNick());
        // Goes through save, so a missing nick is resolved and save errors are logged and
        // swallowed in the same way as for webhook entries.
        return this.save(userHistoryConversation).then();
    }

    /**
     * Constructor injection of all four collaborators, which keeps the fields final.
     */
    public HistoryConversationItemServiceImpl(final HistoryConversationItemRepository historyConversationItemRepository,
                                              final HistoryConversationService historyConversationService,
                                              final HistoryConversationItemHelper historyConversationItemHelper,
                                              final ApiMessengerService apiMessengerService){
        this.historyConversationItemRepository = historyConversationItemRepository;
        this.historyConversationService = historyConversationService;
        this.historyConversationItemHelper = historyConversationItemHelper;
        this.apiMessengerService = apiMessengerService;
    }
}
