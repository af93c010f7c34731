package com.cysavik.database2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A contact of the phone book. Its numbers are stored in PHONE_ARRAY joined with ";", so a
 * LIKE query on one number finds the contact. user_rel_id is -1 until a server user is linked.
 */
public class PhoneContact extends PhoneContactBase implements Comparable<PhoneContact> {

    public static final long NO_USER = -1L;

    public PhoneContact() {
        user_rel_id = NO_USER;
    }

    public PhoneContact(Long id) {
        super(id);
        user_rel_id = NO_USER;
    }

    public PhoneContact(Long id, String display_name, String phone_array, String local_id, boolean synced, Long user_rel_id, boolean already_on_server) {
        super(id, display_name, phone_array, local_id, synced, user_rel_id, already_on_server);
    }

    /** The numbers, in the order they were added; a copy of the stored list. */
    public ArrayList<String> getPhoneArray() {
        ArrayList<String> phones = new ArrayList<>();
        if (!TextUtils.isEmpty(phone_array)) {
            phones.addAll(Arrays.asList(phone_array.split(";")));
        }
        return phones;
    }

    /** Adds a number that is not yet in the list; empty numbers are skipped. */
    public void addPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        ArrayList<String> phones = getPhoneArray();
        if (phones.contains(phone)) {
            return;
        }
        phones.add(phone);
        phone_array = TextUtils.join(";", phones);
    }

    public boolean isAlreadyOnServer() {
        return already_on_server;
    }

    public boolean isSynced() {
        return synced;
    }

    @Override
    public void setUser(User user) {
        super.setUser(user);
        if (user_rel_id == null) {
            user_rel_id = NO_USER;
        }
    }

    @Override
    public Long getUser_rel_id() {
        return user_rel_id == null ? NO_USER : user_rel_id;
    }

    /** By display name, ignoring case; contacts without a name come last. */
    @Override
    public int compareTo(PhoneContact other) {
        if (display_name == null) return other.display_name == null ? 0 : 1;
        if (other.display_name == null) return -1;
        return display_name.compareToIgnoreCase(other.display_name);
    }
}
