package com.cysavik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cysavik.TestServer;
import com.cysavik.app.CysavikApp;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.ExternalContent;
import com.cysavik.enums.ParsingResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForwardMessageActivityTest {

    private static ExternalContent parse(Intent share) {
        return new ExternalContent(share, CysavikApp.getInstance().getContentResolver());
    }

    /**
     * Shared text is parsed as the main screen does it, and the forward screen opens with
     * its tabs; leaving it drops the shared content.
     */
    @Test
    public void sharedTextOpensForwardScreen() {
        TinyDbWrap.getInstance().setAuthToken(TestServer.get().signInByPhone("+15550003003"));
        ExternalContent content = parse(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look at this"));
        assertEquals(ParsingResult.SUCCESS, content.result.result);
        assertEquals("look at this", content.texts.get(0).content);
        CysavikApp.getInstance().externalContent = content;

        ForwardMessageActivity activity = Robolectric.buildActivity(ForwardMessageActivity.class).setup().get();
        assertTrue(((android.support.design.widget.TabLayout) activity.findViewById(com.cysavik.cnsn.R.id.sliding_tabs)).getTabCount() > 0);
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(CysavikApp.getInstance().externalContent);
    }

    /** A share with neither text nor a file is refused. */
    @Test
    public void emptyShareIsRefused() {
        assertEquals(ParsingResult.ERROR, parse(new Intent(Intent.ACTION_SEND).setType("text/plain")).result.result);
    }
}
