package com.cysavik.util.tutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cysavik.TestServer;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Message;
import com.cysavik.database2.MessageDao;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.GeneralSettingsActivity;
import com.cysavik.ui.activity.NavigationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** The bot chat types the tutorial's messages from the server and answers the user outside the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class TutorHandlerTest {

    private Chat bot;

    @Before
    public void openBotChat() throws Exception {
        com.cysavik.app.DelayedStartup.await();
        com.cysavik.cache.TestDatabase.useThisTestsFile();
        StubServer server = TestServer.get();
        String token = TestServer.signIn("+15550007001");
        // the bot chat comes from the server, as the main screen loads it when none is listed
        bot = ChatRepository.getInstance().getLoadedChat().blockingGet();
        CysavikApp.getInstance().tutorChat = bot;
    }

    private static Message said(String text) {
        Message message = new Message();
        message.setType("text");
        message.setText(text);
        return message;
    }

    private List<Message> botLines() throws InterruptedException {
        List<Message> lines = null;
        for (int i = 0; i < 400; i++) {
            // typing runs on the main looper, a character at a time
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            lines = CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.Chat.eq(bot.getId())).list();
            if (!lines.isEmpty()) break;
            Thread.sleep(20);
        }
        return lines;
    }

    @Test
    public void userTextGetsATypedBotAnswer() throws Exception {
        TutorHandler.getInstance().onUserMessage(said("hello bot"));
        List<Message> lines = botLines();
        assertEquals(1, lines.size());
        List<String> replies = Arrays.asList(CysavikApp.getInstance().getResources().getStringArray(com.cysavik.R.array.cysavik_answers_array));
        assertTrue(lines.get(0).getText(), replies.contains(lines.get(0).getText()));
    }

    /**
     * The tutor's messages the server holds are fetched at the app's start, and Settings →
     * Tutorial opens the bot chat, whose room starts the tutorial's first step typing them.
     */
    @Test
    public void tutorialTypesTheServersMessages() throws Exception {
        TestServer.get().setTutorMessages("welcome", "Hi, I am your tutor", "", "Shall we start?");
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        TutorHandler tutor = TutorHandler.getInstance();
        for (int i = 0; i < 400 && (tutor.tutorScreensData == null || !tutor.tutorScreensData.containsKey("welcome")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // the profile page's menu opens the settings, whose Tutorial row opens the bot chat
        main.findViewById(R.id.tab_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.onPrepareOptionsMenu(new RoboMenu(main));
        Intent opened = shadowOf(main).getNextStartedActivity();
        while (opened != null && !opened.getComponent().getClassName().equals(GeneralSettingsActivity.class.getName())) {
            opened = shadowOf(main).getNextStartedActivity();
        }
        GeneralSettingsActivity settings = Robolectric.buildActivity(GeneralSettingsActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.tutorial).performClick();
        Robolectric.buildActivity(ChatActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        boolean typed = false;
        for (int i = 0; i < 200 && !typed; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            for (Message line : CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.Chat.eq(bot.getId())).list()) {
                typed |= "Hi, I am your tutor".equals(line.getText());
            }
        }
        tutor.stop();
        assertTrue(typed);
    }

    @Test
    public void commandsAreNotAnswered() throws Exception {
        TutorHandler.getInstance().onUserMessage(said("@settings"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(300);
        assertTrue(CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.Chat.eq(bot.getId())).list().isEmpty());
    }
}
