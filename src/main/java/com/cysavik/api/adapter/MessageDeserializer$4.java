/*
 * Type token for a HashMap from String keys to Integer values.
 */
package com.cysavik.api.adapter;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public final class MessageDeserializer$4 extends TypeToken<HashMap<String, Integer>> {
}
