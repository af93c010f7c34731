package com.cysavik.api.response;

import com.google.gson.a.c;

import java.util.List;

@SuppressWarnings("CanBeFinal")
public class PagedResponse<E> {
    /**
     * Shared paging fields; results holds the current page's items.
     */
    @c(a = "count")
    public int count;
    @c(a = "next")
    public String next;
    @c(a = "results")
    public List<E> results;
}
