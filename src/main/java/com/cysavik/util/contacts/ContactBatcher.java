/*
 * Splits a contact list into consecutive batches whose phone-number totals stay below 100, copying
 * each slice into its own list.
 */
package com.cysavik.util.contacts;

import com.cysavik.database2.PhoneContact;

import java.util.ArrayList;
import java.util.List;

public final class ContactBatcher {

    /**
     * Closes the open batch when the next contact would bring its phone total to 100 or more, then
     * starts the next batch with that contact's count. Phone counts 60, 30, 20 give batches [60,
     * 30] and [20]. An empty input yields one empty batch.
     */
    public static synchronized ArrayList<ArrayList<PhoneContact>> splitIntoBatches(ArrayList<PhoneContact> userAllContacts)
    {

        ArrayList<ArrayList<PhoneContact>>batches= new ArrayList<ArrayList<PhoneContact>>();

        int batchIndex = 0;
        int batchPhonesSize = 0;
        // Runs one step past the end so the last open batch is flushed.
        for (int contactIndex = 0; contactIndex <= userAllContacts.size(); contactIndex++) {

            if (contactIndex == userAllContacts.size() || batchPhonesSize + userAllContacts.get(contactIndex).getPhoneArray().size() >= 100) {
                // break point
                List<PhoneContact> viewContacts = userAllContacts.subList(batchIndex, contactIndex);
                ArrayList<PhoneContact> batch = new ArrayList<PhoneContact>(viewContacts);

                batches.add(batch);
                batchIndex = contactIndex;
                batchPhonesSize = contactIndex == userAllContacts.size() ? 0 : userAllContacts.get(contactIndex).getPhoneArray().size();
            } else {
                batchPhonesSize += userAllContacts.get(contactIndex).getPhoneArray().size();
            }


        }

        return batches;
    }
}
