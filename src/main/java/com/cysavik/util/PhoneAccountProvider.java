package com.cysavik.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.support.annotation.Nullable;

import java.util.regex.Pattern;

/**
 * Finds an account on the device whose name is a phone number (messengers register their
 * accounts under the user's number), as a fallback source of the user's own number.
 */
public final class PhoneAccountProvider {
    private static final Pattern PHONE = Pattern.compile("^\\+?[0-9][0-9 ()-]{6,}$");

    private final Context context;

    public PhoneAccountProvider(Context context) {
        this.context = context;
    }

    /** The first phone-number account, or null when there is none or accounts cannot be read. */
    @Nullable
    public PhoneAccount getPhoneAccount() {
        Account[] accounts;
        try {
            accounts = AccountManager.get(context).getAccounts();
        } catch (SecurityException e) {
            return null;
        }
        for (Account account : accounts) {
            if (account.name != null && PHONE.matcher(account.name.trim()).matches()) {
                return new PhoneAccount(account.type, account.name.trim());
            }
        }
        return null;
    }

    public static final class PhoneAccount {
        private final String accountName;
        private final String phoneNumber;

        PhoneAccount(String accountName, String phoneNumber) {
            this.accountName = accountName;
            this.phoneNumber = phoneNumber;
        }

        /** The account type of the app that registered the number. */
        public String getAccountName() {
            return accountName;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }
    }
}
