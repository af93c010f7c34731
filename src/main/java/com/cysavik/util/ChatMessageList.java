package com.cysavik.util;

import com.cysavik.database2.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of the open chat, oldest first, shared by the loader and the adapter. The loader
 * writes the backing {@link #items} directly; the adapter reads through the accessors.
 */
public final class ChatMessageList implements Iterable<Message> {

    public final List<Message> items = new ArrayList<>();

    /** Called before the backing items are changed; the list is plain memory, so there is nothing to guard. */
    public static void checkModification() {
    }

    /** Called before the backing items are read directly; the list is always in memory, so nothing loads. */
    public static void ensureLoaded() {
    }

    public Message get(int position) {
        return items.get(position);
    }

    public int size() {
        return items.size();
    }

    public void clear() {
        items.clear();
    }

    public boolean contains(Object message) {
        return items.contains(message);
    }

    public int indexOf(Object message) {
        return items.indexOf(message);
    }

    public void insert(int position, Message message) {
        items.add(position, message);
    }

    public Message removeAt(int position) {
        return items.remove(position);
    }

    public boolean remove(Object message) {
        return items.remove(message);
    }

    @Override
    public java.util.Iterator<Message> iterator() {
        return items.iterator();
    }
}
