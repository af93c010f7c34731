package com.cysavik.util;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone sign-in field formats the number as it is typed. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberFormattingWatcherTest {

    @Test
    public void formatsDigitsAsTheyAreTypedAndStopsAfterAManualSeparator() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.addTextChangedListener(new PhoneNumberFormattingWatcher("US"));
        for (char c : "2125551234".toCharArray()) {
            field.append(String.valueOf(c));
        }
        assertEquals("(212) 555-1234", field.getText().toString());

        field.setText("");
        field.append("21-2");
        assertEquals("21-2", field.getText().toString());
    }
}
