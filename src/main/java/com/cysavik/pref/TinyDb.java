package com.cysavik.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Thin wrapper over one private SharedPreferences file. It keeps no cache of its own.
 */
public final class TinyDb {

    final SharedPreferences prefs;
    /**
     * Lookup default for list and double keys, so a missing key reads as an empty list or 0.
     */
    private String emptyValue = "";

    public TinyDb(Context appContext) {
        prefs = appContext.getSharedPreferences("lksdjkugdv", Context.MODE_PRIVATE);
    }

    /**
     * Get Integer ArrayList from SharedPreferences at 'key'
     *
     * @param key SharedPreferences key
     * @return Unsorted ArrayList<Integer> containing the Integers stored
     * at 'key'
     */
    public final ArrayList<Integer> getIntList(String key) {
        // A list is stored as one string joined with the separator. A missing or empty value
        // splits to no items and gives an empty list. An item that is not an integer throws
        // NumberFormatException.
        String[] myList = TextUtils.split(prefs.getString(key, emptyValue), "‚‗‚");
        ArrayList<String> arrayToList = new ArrayList<>(Arrays.asList(myList));
        ArrayList<Integer> newList = new ArrayList<>();

        for (String item : arrayToList)
            newList.add(Integer.parseInt(item));

        return newList;
    }

    /**
     * Get Long ArrayList from SharedPreferences at 'key'
     *
     * @param key SharedPreferences key
     * @return Unsorted ArrayList<Long> containing the Longs stored
     * at 'key'
     */
    public final ArrayList<Long> getLongList(String key) {
        // Same format as getIntList, so lists written by either put method can be read by either
        // getter as long as the values fit.
        String[] myList = TextUtils.split(prefs.getString(key, emptyValue), "‚‗‚");
        ArrayList<String> arrayToList = new ArrayList<>(Arrays.asList(myList));
        ArrayList<Long> newList = new ArrayList<>();

        for (String item : arrayToList)
            newList.add(Long.parseLong(item));

        return newList;
    }

    /**
     * Get long value from SharedPreferences at 'key'. If key not found,
     * return defaultValue
     *
     * @param key          SharedPreferences key
     * @param defaultValue long value returned if key was not found
     * @return long value at 'key' or 'defaultValue' if key not found
     */
    public final long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    /**
     * Get double value from SharedPreferences at 'key'. If key not found,
     * return 0
     *
     * @param key SharedPreferences key
     * @return double value at 'key' or 0 if key not found
     */
    public final double getDouble(String key) {
        // SharedPreferences has no double type, so doubles are kept as strings. The missing-key ""
        // fails to parse and gives 0.
        String number = prefs.getString(key, emptyValue);

        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Get String value from SharedPreferences at 'key'. If key not found,
     * return defaultValue
     *
     * @param key SharedPreferences key
     * @return String value at 'key' or 'defaultValue' if key not found
     */
    public final String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * Put Integer ArrayList into shared preferences with 'key' and save
     *
     * @param key          SharedPreferences key
     * @param intArray Integer ArrayList to be added
     */
    public final void putIntList(String key, ArrayList<Integer> intArray) {
        Integer[] myIntArray = intArray.toArray(new Integer[intArray.size()]);
        // apply writes asynchronously, and the list order is kept.
        prefs.edit().putString(key, TextUtils.join("‚‗‚", myIntArray)).apply();
    }

    /**
     * Put Long List into shared preferences with 'key' and save
     *
     * @param key          SharedPreferences key
     * @param intArray Long List to be added
     */
    public final void putLongList(String key, List<Long> intArray) {
        Long[] myIntArray = intArray.toArray(new Long[intArray.size()]);
        prefs.edit().putString(key, TextUtils.join("‚‗‚", myIntArray)).apply();
    }

    /**
     * Put String value into SharedPreferences with 'key' and save
     *
     * @param key   SharedPreferences key
     * @param value String value to be added
     */
    public final void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Put String value into SharedPreferences with 'key' and save
     *
     * @param key   SharedPreferences key
     * @param value String value to be added
     */
    public final boolean putStringCommit(String key, String value) {
        // commit writes synchronously and returns whether it succeeded, unlike putString, which
        // uses apply.
        return prefs.edit().putString(key, value).commit();
    }


}
