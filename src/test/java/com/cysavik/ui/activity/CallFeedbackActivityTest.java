package com.cysavik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.events.Event;
import com.cysavik.ui.fragment.callfeedback.CallFeedbackComposeFragment;
import com.cysavik.ui.fragment.callfeedback.CallFeedbackFragment;
import com.cysavik.ui.fragment.callfeedback.VideoCallFeedbackFragment;
import com.dalromex.consts.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class CallFeedbackActivityTest {

    /** Hears the "feedback done" event the app's screens answer with a thank-you popup. */
    public static class Done {
        final AtomicInteger count = new AtomicInteger();

        public void onEvent(Event.CallStartedEvent event) {
            count.incrementAndGet();
        }
    }

    private static Fragment shown(CallFeedbackActivity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        return screen.getSupportFragmentManager().findFragmentById(R.id.root_layout);
    }

    private static void tapRow(Fragment list, int position) {
        RecyclerView rows = list.getView().findViewById(R.id.recycler_view);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static CallFeedbackActivity open(Consts.ConferenceType type, Consts.CallDirectionType direction) {
        WallpaperActivity host = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
        CallFeedbackActivity.start(host, type, direction);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(CallFeedbackActivity.class, intent).setup().get();
    }

    /** With this screen on top, a call of this type ends: the feedback popup shows over it. */
    private static PopupWindow popupAfterCall(android.app.Activity host, Consts.ConferenceType type) {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = host.getComponentName();
        shadowOf((ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        EventBus.getDefault().post(new Event.CallTypeEvent(type, Consts.CallDirectionType.OUTGOING));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    @Test
    public void lowRatingAfterAVideoCallOpensVideoFeedbackWhoseVideoChoiceListsVideoReasons() {
        WallpaperActivity host = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
        PopupWindow popup = popupAfterCall(host, Consts.ConferenceType.CONFERENCE_TYPE_VIDEO);
        View send = popup.getContentView().findViewById(R.id.send_feedback_button);
        assertFalse("no rating, no send", send.isEnabled());
        ((RatingBar) popup.getContentView().findViewById(R.id.ratingBar)).setRating(2);
        send.performClick();
        assertFalse(popup.isShowing());

        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        CallFeedbackActivity feedback = Robolectric.buildActivity(CallFeedbackActivity.class, intent).setup().get();
        Fragment first = shown(feedback);
        assertTrue(first instanceof VideoCallFeedbackFragment);

        tapRow(first, 1); // video problems
        Fragment reasons = shown(feedback);
        assertTrue(reasons instanceof CallFeedbackFragment);
        assertEquals(feedback.getString(R.string.call_feedback_toolbar_title_video),
                ((TextView) reasons.getView().findViewById(R.id.title)).getText().toString());
        tapRow(reasons, 0);
        assertEquals(Collections.singletonList(0), feedback.videoFeedbackIndices);
    }

    @Test
    public void reasonsToggleSendAndOnlyTheLastOneAsksForWords() {
        Done done = new Done();
        EventBus.getDefault().register(done);

        // a listed reason: sent at once, the screen closes and says so half a second later
        CallFeedbackActivity feedback = open(Consts.ConferenceType.CONFERENCE_TYPE_AUDIO, Consts.CallDirectionType.INCOMING);
        Fragment reasons = shown(feedback);
        View send = reasons.getView().findViewById(R.id.send);
        assertFalse(send.isEnabled());
        tapRow(reasons, 1);
        assertTrue(send.isEnabled());
        tapRow(reasons, 1);
        assertFalse("a second tap takes the reason back", send.isEnabled());
        tapRow(reasons, 2);
        send.performClick();
        assertTrue(feedback.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, done.count.get());

        // the last reason ("Other") asks for words; blank words can't be sent
        feedback = open(Consts.ConferenceType.CONFERENCE_TYPE_AUDIO, Consts.CallDirectionType.OUTGOING);
        reasons = shown(feedback);
        tapRow(reasons, 4);
        reasons.getView().findViewById(R.id.send).performClick();
        assertFalse(feedback.isFinishing());
        Fragment compose = shown(feedback);
        assertTrue(compose instanceof CallFeedbackComposeFragment);
        EditText words = compose.getView().findViewById(R.id.edit_text);
        View sendWords = compose.getView().findViewById(R.id.send);
        assertFalse(sendWords.isEnabled());
        words.setText("   ");
        assertFalse(sendWords.isEnabled());
        words.setText("The sound cut out twice");
        assertTrue(sendWords.isEnabled());
        ConnectivityManager network = (ConnectivityManager) feedback.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        sendWords.performClick();
        assertFalse("offline: nothing is sent, the words stay", feedback.isFinishing());
        assertEquals("The sound cut out twice", words.getText().toString());
        // (sending then hands the words to a mail app: Intent.resolveActivity, which this
        // classpath's Guava can't run under Robolectric)
        // Back reads as a word beside its shape, and a tap on the word goes back to the reasons
        TextView back = (TextView) ((android.view.ViewGroup) compose.getView().findViewById(R.id.back).getParent()).getChildAt(1);
        assertEquals(feedback.getString(R.string.back), back.getText().toString());
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(back);
        assertTrue(shown(feedback) instanceof CallFeedbackFragment);
        EventBus.getDefault().unregister(done);
    }

    /** From the app's start: once a call is over the main screen's popup asks its question, and its close shows and closes it. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void popupOnTheMainScreenAsksItsQuestionAndClosesOnItsCross() throws Exception {
        PopupWindow popup = popupOnTheMainScreenOf("+15550004747");
        com.cysavik.app.AppStartTest.show("call-feedback", popup.getContentView());
        TextView question = popup.getContentView().findViewById(R.id.call_feedback_body);
        assertTrue(question.isShown());
        assertEquals(main.getString(R.string.call_feedback_question), question.getText().toString());
        android.widget.ImageButton close = popup.getContentView().findViewById(R.id.close_btn);
        assertTrue("the close shows its cross", close.getDrawable() != null);
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(close);
        assertFalse(popup.isShowing());
    }

    /** The main screen of the user signed in by the phone. */
    private NavigationActivity main;

    /** Starts the main screen of a user signed in by this phone, and gives back its popup after an audio call. */
    private PopupWindow popupOnTheMainScreenOf(String phone) {
        com.cysavik.TestServer.signIn(phone);
        main = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = popupAfterCall(main, Consts.ConferenceType.CONFERENCE_TYPE_AUDIO);
        shadowOf(Looper.getMainLooper()).idle();
        return popup;
    }

    /** The colour a view draws at its centre. */
    private static int centre(View view) {
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(drawn));
        return drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** From the app's start: after a poor call the tapped reason shows its mark, and once it is sent the main screen thanks me. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aTappedReasonShowsItsMarkAndTheSentFeedbackIsThanked() throws Exception {
        PopupWindow popup = popupOnTheMainScreenOf("+15550004748");
        ((RatingBar) popup.getContentView().findViewById(R.id.ratingBar)).setRating(2);
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(popup.getContentView().findViewById(R.id.send_feedback_button));
        CallFeedbackActivity feedback = Robolectric.buildActivity(CallFeedbackActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        Fragment reasons = shown(feedback);
        RecyclerView rows = reasons.getView().findViewById(R.id.recycler_view);
        View mark = rows.getChildAt(1).findViewById(R.id.selector);
        int unmarked = centre(mark);
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(rows.getChildAt(1).findViewById(R.id.text));
        com.cysavik.app.AppStartTest.show("call-feedback-reasons", feedback);
        assertTrue(mark.isSelected());
        assertTrue("the mark shows", android.graphics.Color.alpha(unmarked) == 255 && centre(mark) != unmarked);
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(reasons.getView().findViewById(R.id.send));
        assertTrue(feedback.isFinishing());

        // the thanks shows in a window of its own (other popups of the main screen may come up too)
        TextView words = com.cysavik.ui.fragment.chat.ChatRoomScreen.await(() -> {
            View window = NavigationActivityTest.windowWith(R.id.close_button);
            return window != null ? (TextView) window.findViewById(R.id.call_feedback_body) : null;
        });
        com.cysavik.app.AppStartTest.show("call-feedback-thanks", words.getRootView());
        assertTrue(words.isShown());
        assertEquals(main.getString(R.string.call_feedback_thanks), words.getText().toString());
    }
}
