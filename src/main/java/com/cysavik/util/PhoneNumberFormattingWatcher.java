package com.cysavik.util;

import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Formats the content of a TextEdit while the content is being typed.
 */
public final class PhoneNumberFormattingWatcher implements TextWatcher {
    private AsYouTypeFormatter phoneNumberFormatter;

    /**
     * True while this watcher replaces the text itself, so the callbacks that replacement triggers
     * are ignored.
     */
    private boolean selfChanging = false;
    // Set when the user edits separator characters; formatting stays off until the text is cleared.
    private boolean skipFormatting;

    /**
     * Instantiate the watcher with the default locale.
     */
    public PhoneNumberFormattingWatcher() {
        this(Locale.getDefault().getCountry());
    }

    /**
     * @param countryCode the ISO 3166-1 two-letter country code that indicates the country/region
     *                    where the phone number is being entered.
     */
    public PhoneNumberFormattingWatcher(String countryCode) {
        // A null country code is rejected. The formatter is built for the given region.
        if (countryCode == null) throw new IllegalArgumentException();
        phoneNumberFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryCode);
    }

    @Override
    public final void beforeTextChanged(final CharSequence s, int start, int count, int after) {
        if (selfChanging || skipFormatting) {
            return;
        }
        // If the user manually deleted any non-dialable characters, stop formatting
        if (count > 0 && hasSeparator(s, start, count)) {
            clearFormatterState();
        }
    }

    @Override
    public final void onTextChanged(final CharSequence s, int start, int before, int count) {
        if (selfChanging || skipFormatting) {
            return;
        }
        // Here count is the number of inserted characters, so typing a separator also turns
        // formatting off.
        if (count > 0 && hasSeparator(s, start, count)) {
            clearFormatterState();
        }
    }

    @Override
    public final synchronized void afterTextChanged(Editable s) {
        // While formatting is skipped, keep skipping until the text becomes empty.
        if (skipFormatting) {
            // Once the text is empty formatting turns back on, but this pass still returns without
            // formatting.
            skipFormatting = s.length() != 0;
            return;
        }
        if (selfChanging) {
            return;
        }

        // Position of the character just before the cursor.
        int cursor = Selection.getSelectionEnd(s) - 1;
        String formatted = null;
        phoneNumberFormatter.clear();
        int len = s.length();
        char lastNonSeparator = 0;
        boolean hasCursor = false;
        // Each dialable character is fed only when the next one is found. hasCursor then tags the
        // last dialable character at or before the cursor, even when separators follow it.
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (PhoneNumberUtils.isNonSeparator(c)) {
                if (lastNonSeparator != 0) {
                    formatted = formatDigit(lastNonSeparator, hasCursor);
                    hasCursor = false;
                }
                lastNonSeparator = c;
            }
            if (i == cursor) {
                hasCursor = true;
            }
        }
        if (lastNonSeparator != 0) {
            formatted = formatDigit(lastNonSeparator, hasCursor);
        }

        if (formatted != null) {
            // Map the remembered input position onto the formatted output.
            int rememberedPos = phoneNumberFormatter.getRememberedPosition();
            selfChanging = true;
            s.replace(0, s.length(), formatted, 0, formatted.length());
            // Put the cursor back to the user's last position
            if (formatted.equals(s.toString())) {
                Selection.setSelection(s, rememberedPos);
            }
            selfChanging = false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23+ the whole number is marked so text-to-speech reads it as a phone number.
            PhoneNumberUtils.addTtsSpan(s, 0, s.length());
        }
    }

    /**
     * Feeds a new digit to the formatter, optionally remembering its position.
     *
     * @param digit         the new digit
     * @param cursorAtEnd   whether the cursor is right after this digit
     * @return              the formatter's current output
     */
    private String formatDigit(char digit, boolean cursorAtEnd) {
        String formatted;
        if (cursorAtEnd) {
            formatted = phoneNumberFormatter.inputDigitAndRememberPosition(digit);
        } else {
            formatted = phoneNumberFormatter.inputDigit(digit);
        }
        return formatted;
    }

    private void clearFormatterState() {
        skipFormatting = true;
        phoneNumberFormatter.clear();
    }

    /**
     * True if any of the count characters from start is not dialable.
     */
    private static boolean hasSeparator(CharSequence text, int start, int count) {
        for (int i = start; i < start + count; i++) {
            char c = text.charAt(i);
            if (!PhoneNumberUtils.isNonSeparator(c)) {
                return true;
            }
        }
        return false;
    }
}
