/*
 * Holds a paged list's items with flags for more pages and refreshing, and a position.
 */
package com.cysavik.model.blacklist;

import java.util.ArrayList;

public final class ListHolder {
    public ArrayList<Object> items;
    public boolean hasMore = false;
    public boolean isRefreshing = false;
    public int position;

    /**
     * Always installs a new list, so null gives an empty list rather than null, and later changes
     * to the argument don't reach items.
     */
    public final void setItems(ArrayList<?> users) {
        ArrayList<Object> items = new ArrayList<>();
        if (users == null) {
            this.items = items;
            return;
        }
        for (Object user : users) {
            items.add(user);
        }
        this.items = items;
    }
}
