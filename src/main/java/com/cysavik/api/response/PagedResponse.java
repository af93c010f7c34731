/*
 * Generic page shape read from JSON: the total count, next as a string, and this page's results.
 */
package com.cysavik.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("CanBeFinal")
public class PagedResponse<E> {
    @SerializedName("count")
    public int count;
    @SerializedName("next")
    public String next;
    @SerializedName("results")
    public List<E> results;
}
