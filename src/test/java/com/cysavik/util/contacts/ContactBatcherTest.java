package com.cysavik.util.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cysavik.database2.PhoneContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ContactBatcherTest {

    /** The contact upload sends the address book in batches of fewer than 100 phones, every contact once. */
    @Test
    public void batchesStayUnderAHundredPhones() {
        ArrayList<PhoneContact> contacts = new ArrayList<>();
        for (int c = 0; c < 3; c++) {
            PhoneContact contact = new PhoneContact();
            for (int p = 0; p < 60; p++) contact.addPhone("+1202555" + c + String.format("%03d", p));
            contacts.add(contact);
        }
        ArrayList<PhoneContact> sent = new ArrayList<>();
        for (ArrayList<PhoneContact> batch : ContactBatcher.splitIntoBatches(contacts)) {
            int phones = 0;
            for (PhoneContact contact : batch) phones += contact.getPhoneArray().size();
            assertTrue("a batch of " + phones + " phones", phones < 100);
            sent.addAll(batch);
        }
        assertEquals(contacts, sent);
    }
}
