/*
 * Keeps conversation headers and their message items in reactive repositories. save upserts by
 * platform id: a stored conversation gets its nick, platform and update time refreshed, while an
 * unknown one is stored as passed in. getHistoryConversations runs a count query and then a page
 * query, sorted by updatedAt and optionally narrowed by a regex on the platform id, and packs the
 * totals into a PagedResponse. saveHistoryMigrate turns request objects into entities and stores
 * the conversation first, then its items, with dates parsed by parseStringToLocalDateTime.
 */
package com.selvevik.marci.service.impl;

import com.selvevik.marci.Documents.HistoryConversation;
import com.selvevik.marci.Documents.HistoryConversationItem;
import com.selvevik.marci.Repository.HistoryConversationItemRepository;
import com.selvevik.marci.Repository.HistoryConversationRepository;
import com.selvevik.marci.data.conversation.PagedResponse;
import com.selvevik.marci.data.history.HistoryConversationDTO;
import com.selvevik.marci.data.history.HistoryConversationItemReq;
import com.selvevik.marci.data.history.HistoryConversationReq;
import com.selvevik.marci.service.HistoryConversationService;
import com.selvevik.marci.utils.PlatformEnum;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Slf4j
@Service
public class HistoryConversationServiceImpl implements HistoryConversationService {

    /**
     * Holds conversation headers, looked up by their platform id.
     */
    private final HistoryConversationRepository historyConversationRepository;
    /**
     * Holds individual conversation items, written in bulk by saveListConversation.
     */
    private final HistoryConversationItemRepository historyConversationItemRepository;

    /**
     * Resolves a conversation's nick from its platform id; the result is empty when no
     * conversation has that id, so a caller's flatMap step is skipped.
     */
    @Override
    public Mono<String> getNameFromConversation(String conversationId){
        return historyConversationRepository.findByIdPlatform(conversationId)
                .map(HistoryConversation::getNick);
    }

    /**
     * Only the update path applies the Messenger platform default and the "User" check. When no
     * conversation matches, switchIfEmpty subscribes to saving the incoming object unchanged, so a
     * new record keeps its platform and nick exactly as given. The saved value is logged and then
     * dropped by then(), so callers only see completion or the error.
     */
    @Override
    public Mono<Void> save(HistoryConversation historyConversation) {
        return historyConversationRepository.findByIdPlatform(historyConversation.getIdPlatform())
                .flatMap(existingConversation -> {
                    // Si el nick no es "User", lo actualizamos
                    if (!historyConversation.getNick().equalsIgnoreCase("User")) {
                        // The comparison ignores case, so "user" or "USER" also leaves the stored
                        // nick untouched.
                        existingConversation.setNick(historyConversation.getNick());
                    }

                    // Asignamos plataforma por defecto si no se proporciona
                    if (historyConversation.getPlatform() == null) {
                        existingConversation.setPlatform(PlatformEnum.MESSENGER.getPlatform());
                    } else {
                        existingConversation.setPlatform(historyConversation.getPlatform());
                    }

                    // Actualizamos la fecha de actualización
                    existingConversation.setUpdatedAt(LocalDateTime.now());
                    // The stored entity, not the incoming one, is saved, so fields other than
                    // nick, platform and updatedAt keep their stored values.
                    return historyConversationRepository.save(existingConversation);
                })
                .switchIfEmpty(historyConversationRepository.save(historyConversation))
                .doOnSuccess(response -> log.info("HistoryConversation saved or updated: {}", response))
                .then()
                .onErrorResume(error -> {
                    // Failures are logged and passed on to the caller.
                    log.error("Error saving or updating HistoryConversation: {}", error.getMessage());
                    return Mono.error(error);
                });
    }

    /**
     * Any sortDirection other than "desc" in any case, null included, sorts ascending; page is
     * zero-based as PageRequest expects.
     */
    @Override
    public Mono<PagedResponse<HistoryConversation>> getHistoryConversations(
            int page, int size, String sortDirection, String filterValue) {

        // Configura el orden por updatedAt
        Sort sort = "desc".equalsIgnoreCase(sortDirection)
                ? Sort.by("updatedAt").descending()
                : Sort.by("updatedAt").ascending();

        // PageRequest.of rejects a negative page or a size below one with
        // IllegalArgumentException, thrown here before any query runs, so size is never zero in
        // the divisions below.
        Pageable pageable = PageRequest.of(page, size, sort);

        // The literal "undefined" counts as no filter. In the filtered branch the totals count
        // every matching conversation.
        if (filterValue != null && !filterValue.isEmpty() && !filterValue.equalsIgnoreCase("undefined")) {
            // Con filtros
            return historyConversationRepository.countByIdPlatformRegex(filterValue)
                    .flatMap(totalElements -> {
                        // Example: 25 matches with size 10 give ceil(2.5) = 3 pages, and page 2 is
                        // last because 2 + 1 >= 3; with no matches totalPages is 0 and every page
                        // counts as last.
                        int totalPages = (int) Math.ceil((double) totalElements / size);
                        boolean isLast = page + 1 >= totalPages;

                        // filterValue goes to the repository unchanged as the regex, the same
                        // pattern that drove the count, so content and totals describe one filter.
                        return historyConversationRepository.findByIdPlatformRegex(filterValue, pageable)
                                .collectList()
                                .map(content -> new PagedResponse<>(
                                        content,
                                        page,
                                        size,
                                        totalElements,
                                        totalPages,
                                        isLast
                                ));
                    });
        } else {
            // Sin filtros
            return historyConversationRepository.count()
                    .flatMap(totalElements -> {
                        // Same arithmetic as the filtered branch over the whole collection: 7
                        // conversations with size 5 give 2 pages.
                        int totalPages = (int) Math.ceil((double) totalElements / size);
                        boolean isLast = page + 1 >= totalPages;

                        return historyConversationRepository.findAllBy(pageable)
                                .collectList()
                                .map(content -> new PagedResponse<>(
                                        content,
                                        page,
                                        size,
                                        totalElements,
                                        totalPages,
                                        isLast
                                ));
                    });
        }
    }

    /**
     * Writes every item through one saveAll call and discards the saved entities; an empty list
     * completes without writing.
     */
    @Override
    public Mono<Void> saveListConversation(List<HistoryConversationItem> historyConversationItem) {
        return historyConversationItemRepository.saveAll(historyConversationItem).then();
    }

    @Override
    public Mono<Void> saveHistoryMigrate(HistoryConversationDTO historyConversation) {
        // The conversation is saved before its items, and a failed save writes no items. Errors are
        // printed and passed on to the caller. The item list is converted while the chain is
        // built, so a bad date throws from this method directly instead of reaching onErrorResume.
        return save(this.requestConversationToEntity(historyConversation.getConversation()))
                .then(saveListConversation(
                        this.requestConversationListToEntity(historyConversation.getItems())
                )).onErrorResume(e -> {
                    System.err.println("Error durante la migración: " + e.getMessage());
                    return Mono.error(e);});
    }

    /**
     * Converts items in list order, so the first item with an unparseable date stops the whole
     * conversion with DateTimeParseException.
     */
    private List<HistoryConversationItem> requestConversationListToEntity(List<HistoryConversationItemReq> listHistoryItemReq) {
        return listHistoryItemReq.stream()
                .map(this::requestConversationItemToEntity)
                .collect(Collectors.toList());
    }

    /**
     * Copies the request fields into the entity constructor in this exact order; only createdAt is
     * transformed, from text into LocalDateTime.
     */
    private HistoryConversationItem requestConversationItemToEntity(HistoryConversationItemReq historyItemReq) {
        return new HistoryConversationItem(
                historyItemReq.getIdPlatform(),
                historyItemReq.getPlatform(),
                historyItemReq.getMessage(),
                historyItemReq.getRol(),
                historyItemReq.getMessageTypeMode(),
                historyItemReq.getNick(),
                HistoryConversationServiceImpl.parseStringToLocalDateTime(historyItemReq.getCreatedAt())
        );
    }

    /**
     * Only id, nick and platform are copied from the request.
     */
    private HistoryConversation requestConversationToEntity(HistoryConversationReq historyReq) {
        return new HistoryConversation(historyReq.getIdPlatform(), historyReq.getNick(), historyReq.getPlatform());
    }

    /**
     * Expects a two-digit day, two-digit month and four-digit year joined by dashes, a space, then
     * 24-hour time with colons and seconds; a string without seconds or with slashes throws
     * DateTimeParseException. The formatter is created on each call.
     */
    public static LocalDateTime parseStringToLocalDateTime(String dateTimeString) {
        // Definir el formato correcto
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
        // Convertir el String a LocalDateTime
        return LocalDateTime.parse(dateTimeString, formatter);
    }

    /**
     * Both repositories arrive through this single constructor, which Spring uses for injection.
     */
    public HistoryConversationServiceImpl(final HistoryConversationRepository historyConversationRepository, final HistoryConversationItemRepository historyConversationItemRepository) {
        this.historyConversationRepository = historyConversationRepository;
        this.historyConversationItemRepository = historyConversationItemRepository;
    }
}
