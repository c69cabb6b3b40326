/*
 * Builds report figures about stored messages over a date range: messages per day, messages for a
 * set of roles, and distinct user-days. All three public queries share the createdAt filter from
 * createdBetween. The per-day and user figures fetch every matching item and count them in the
 * application, while MongoDB itself counts the role figure.
 */
package com.selvevik.marci.helpers;

import com.selvevik.marci.Documents.HistoryConversationItem;
import com.selvevik.marci.utils.StatusUtil;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.springframework.data.mongodb.core.ReactiveMongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Report queries over history_conversation_item. Dates are "yyyy-MM-dd", both days included,
 * matched on createdAt. The items are grouped by day here, so the same queries run on any
 * MongoDB.
 */
@Component
@AllArgsConstructor
public class HistoryConversationItemHelper {

    private static final String COLLECTION = "history_conversation_item";

    private final ReactiveMongoTemplate mongoTemplate;

    /**
     * The upper bound is the exclusive midnight after endDate, so a start and end on the same day
     * cover that whole day. A badly formed date throws DateTimeParseException before any query
     * runs.
     */
    private static Criteria createdBetween(String startDate, String endDate) {
        return Criteria.where("createdAt")
                .gte(LocalDate.parse(startDate).atStartOfDay())
                .lt(LocalDate.parse(endDate).plusDays(1).atStartOfDay());
    }

    private Flux<HistoryConversationItem> find(Criteria criteria) {
        return mongoTemplate.find(Query.query(criteria), HistoryConversationItem.class, COLLECTION);
    }

    /**
     * One {"date", "count"} per day that has messages, in date order.
     */
    public Flux<Map<String, Object>> getMessagesCountByDay(String startDate, String endDate) {
        // The TreeMap is keyed by ISO day strings, which sort in calendar order. Days with no
        // messages get no entry, and a range with no matches yields an empty Flux.
        return find(createdBetween(startDate, endDate))
                .collect(Collectors.groupingBy(item -> item.getCreatedAt().toLocalDate().toString(),
                        TreeMap::new, Collectors.counting()))
                .flatMapIterable(Map::entrySet)
                .map(day -> {
                    Map<String, Object> result = new HashMap<>();
                    result.put("date", day.getKey());
                    result.put("count", day.getValue());
                    return result;
                });
    }

    /**
     * Counts messages whose rol is any of the given roles within the range, so an empty roles list
     * counts zero. The long count is narrowed to int.
     */
    public Mono<Integer> getMessagesCountByRoleAndDateRange(String startDate, String endDate, List<String> roles) {
        return mongoTemplate.count(Query.query(createdBetween(startDate, endDate).and("rol").in(roles)), COLLECTION)
                .map(Long::intValue);
    }

    /**
     * User sessions: each user who wrote on a day counts once for that day.
     */
    public Mono<Integer> getUsersCountByDay(String startDate, String endDate) {
        // Each user message is keyed by day plus idPlatform. For example, three messages from one
        // user, two on one day and one on the next, give 2 distinct keys and a count of 2.
        return find(createdBetween(startDate, endDate).and("rol").is(StatusUtil.ROL_USER))
                .map(item -> item.getCreatedAt().toLocalDate() + "|" + item.getIdPlatform())
                .distinct()
                .count()
                .map(Long::intValue);
    }
}
