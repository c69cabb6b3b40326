/*
 * Serves paginated conversation history, conversation items and date-based message statistics
 * through POST endpoints that read their parameters from a form body. Each handler pulls fields
 * from the form, fills defaults for missing ones and passes them to HistoryConversationService or
 * HistoryConversationItemService. The paged handlers wrap their results in a ResponseEntity.
 * Parameters come from getFormData, so a body that is not application/x-www-form-urlencoded yields
 * an empty form, and every handler then falls back to its defaults or to null values.
 */
package com.selvevik.marci.controller;

import com.selvevik.marci.Documents.HistoryConversation;
import com.selvevik.marci.Documents.HistoryConversationItem;
import com.selvevik.marci.data.conversation.PagedResponse;
import com.selvevik.marci.service.HistoryConversationItemService;
import com.selvevik.marci.service.HistoryConversationService;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/history-conversation")
@Slf4j
@Data
@AllArgsConstructor
public class HistoryConversationController {

    private final HistoryConversationService historyConversationService;
    private final HistoryConversationItemService historyConversationItemService;

    @PostMapping("/conversation")
    public Mono<ResponseEntity<PagedResponse<HistoryConversation>>> getHistoryConversations(ServerWebExchange exchange) {
        return exchange.getFormData()
                .flatMap(formData -> {
                    // Extraer los parámetros del cuerpo de la solicitud
                    String filterParam = formData.getFirst("filterValue");
                    String pageParam = formData.getFirst("page");
                    String sizeParam = formData.getFirst("size");
                    String sortDirectionParam = formData.getFirst("sortDirection");

                    // Parsear los parámetros según su presencia
                    int page = pageParam != null ? Integer.parseInt(pageParam) : 0;
                    int size = sizeParam != null ? Integer.parseInt(sizeParam) : 10;
                    String sortDirection = sortDirectionParam != null ? sortDirectionParam : "desc";
                    // Llamar al servicio con los parámetros extraídos
                    return historyConversationService
                            .getHistoryConversations(page, size, sortDirection, filterParam)
                            .map(pagedResponse -> new ResponseEntity<>(pagedResponse, HttpStatus.OK))
                            .defaultIfEmpty(new ResponseEntity<>(HttpStatus.NO_CONTENT));
                });
    }

    /**
     * Handles the form the same way as the conversation listing, but filters by idPlatform instead
     * of filterValue.
     */
    @PostMapping("/conversation-item")
    public Mono<ResponseEntity<PagedResponse<HistoryConversationItem>>> getHistoryConversationItems(
            ServerWebExchange exchange) {
        return exchange.getFormData()
                .flatMap(formData -> {
                    // Extraer los parámetros del cuerpo de la solicitud
                    String pageParam = formData.getFirst("page");
                    String sizeParam = formData.getFirst("size");
                    String sortDirectionParam = formData.getFirst("sortDirection");
                    String idPlatformParam = formData.getFirst("idPlatform");

                    // Parsear los parámetros según su presencia
                    int page = pageParam != null ? Integer.parseInt(pageParam) : 0;
                    int size = sizeParam != null ? Integer.parseInt(sizeParam) : 10;
                    String sortDirection = sortDirectionParam != null ? sortDirectionParam : "desc";
                    // Unlike filterValue above, a missing idPlatform is sent as an empty string,
                    // never null; page, size and sortDirection use the same defaults of 0, 10 and
                    // desc.
                    String idPlatform = idPlatformParam != null ? idPlatformParam : "";

                    // Llamar al servicio con los parámetros extraídos
                    return historyConversationItemService
                            .getHistoryConversationItems(page, size, sortDirection, idPlatform)
                            .map(pagedResponse -> new ResponseEntity<>(pagedResponse, HttpStatus.OK))
                            .defaultIfEmpty(new ResponseEntity<>(HttpStatus.NO_CONTENT));
                });
    }

    @PostMapping("/messages-for-day")
    public Flux<Map<String, Object>> getMessagesCountByDay(ServerWebExchange exchange) {
        return exchange.getFormData()
                .flatMapMany(formData -> {
                    // Extraer los parámetros del cuerpo de la solicitud
                    String startDateParam = formData.getFirst("startDate");
                    String endDateParam = formData.getFirst("endDate");

                    // Llamar al servicio con los parámetros de fecha
                    return historyConversationItemService.getMessagesCountByDay(startDateParam, endDateParam);
                });
    }

    /**
     * Reads the same startDate and endDate form fields as the per-day count but returns one
     * aggregated map. Unlike the paged endpoints, an empty result is not mapped to 204.
     */
    @PostMapping("/report-information")
    public Mono<Map<String, Object>> getReportInformationConversations(ServerWebExchange exchange) {
        return exchange.getFormData()
                .flatMap(formData -> {
                    // Extraer los parámetros del cuerpo de la solicitud
                    String startDateParam = formData.getFirst("startDate");
                    String endDateParam = formData.getFirst("endDate");

                    // Llamar al servicio con los parámetros de fecha
                    return historyConversationItemService.getReportInformationConversations(startDateParam, endDateParam);
                });
    }

}
