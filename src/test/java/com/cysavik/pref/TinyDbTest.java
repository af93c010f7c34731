package com.cysavik.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TinyDbTest {

    @Test
    public void listsRoundTripAndMissingKeysReadEmpty() {
        Context context = RuntimeEnvironment.getApplication();
        TinyDb db = new TinyDb(context);
        db.putLongList("ids", Arrays.asList(3L, 1L, 2L));
        assertEquals(Arrays.asList(3L, 1L, 2L), new TinyDb(context).getLongList("ids"));
        db.putIntList("ints", new ArrayList<>(Arrays.asList(7, 8)));
        assertEquals(Arrays.asList(7L, 8L), db.getLongList("ints"));
        assertTrue(db.getIntList("missing").isEmpty());
        assertEquals(0d, db.getDouble("missing"), 0d);
    }
}
