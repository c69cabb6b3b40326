/*
 * Wraps one page of results of any type with the page number, the page size, the overall totals
 * and whether this page is the last.
 */
package com.selvevik.marci.data.conversation;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PagedResponse<T> {
    private List<T> content;
    private int page;
    private int size;
    private long totalElements;
    private int totalPages;
    private boolean last;
}
