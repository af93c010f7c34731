package com.cysavik.api.adapter;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Map type token for delivered_ids: user id strings to seconds.
 */
final class MessageDeserializer$1 extends TypeToken<HashMap<String, Integer>> {
    MessageDeserializer$1() {
    }
}
