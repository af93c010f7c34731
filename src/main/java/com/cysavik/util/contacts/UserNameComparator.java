/*
 * Orders contacts for display: nulls come first, then non-User objects, then Users by a
 * case-insensitive name, with the user id breaking ties.
 */
package com.cysavik.util.contacts;

import android.text.TextUtils;

import com.cysavik.database2.User;

import java.util.Comparator;
import java.util.HashMap;

public final class UserNameComparator implements Comparator<Object> {
    private HashMap<Long, String> localNames;
    /**
     * Always false, so every return below gives the result unflipped.
     */
    final boolean reversed = false;

    public UserNameComparator(HashMap<Long, String> localNames) {
        this.localNames = localNames;
    }

    @Override
    public final int compare(Object objA, Object objB) {// сортировка контактов
        // Only A null gives -1, only B null gives 1, and both null gives 0, so nulls sort before
        // objects.
        int nullA = 0;
        if (objA == null) {
            nullA--;
        }
        if (objB == null) {
            nullA++;
        }
        if (objA == null || objB == null) {
            return reversed ? -nullA : nullA;
        }

        int nullType = 0;
        if (!(objA instanceof User)) {
            nullType--;
        }
        if (!(objB instanceof User)) {
            nullType++;
        }
        if (!(objA instanceof User) || !(objB instanceof User)) {
            return reversed ? -nullType : nullType;
        }

        User a = (User) objA;
        User b = (User) objB;
        String aName = null, bName = null;
        // A non-empty entry in localNames wins over the full name and is also written into the
        // User through setLocalName, so sorting changes the objects being sorted.
        if (localNames != null) {
            aName = localNames.get(a.getId());
            if (!TextUtils.isEmpty(aName))
                a.setLocalName(aName);
        }
        if (TextUtils.isEmpty(aName))
            aName = a.getFull_name();

        if (localNames != null) {
            bName = localNames.get(b.getId());
            if (!TextUtils.isEmpty(bName))
                b.setLocalName(bName);
        }
        if (TextUtils.isEmpty(bName))
            bName = b.getFull_name();

        long result = 0;
        // If either name is empty the names are not compared and result stays 0, leaving the order
        // to the id. Example: bob against Alice compares bob with alice, gives a positive result,
        // and puts Alice first.
        if (!TextUtils.isEmpty(aName) && !TextUtils.isEmpty(bName))
            result = aName.toLowerCase().compareTo(bName.toLowerCase());
        // Equal names fall back to Long.compare on the ids; for example, ids 7 and 3 give 1, so
        // the order is total and repeatable.
        if (result == 0)
            result = Long.compare(a.getId(), b.getId());

        return reversed ? (int) -result : (int) result;
    }

}
