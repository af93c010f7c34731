/*
 * Fires AppsFlyer milestone events as the user sends messages, and stores counters in TinyDb so
 * each milestone fires only once, even across app restarts. One track counts distinct chat ids
 * written to and fires at 1, 3 and 10 chats; after the tenth it switches itself off with a stored
 * flag. A second track counts sent messages up to a cap and fires at 5, 10, 20 and 30. A muted
 * chat skips both tracks, while a mock message skips only the chat track.
 */
package com.cysavik.util;

import com.appsflyer.AppsFlyerLib;
import com.cysavik.app.CysavikApp;
import com.cysavik.database2.Message;
import com.cysavik.pref.TinyDbWrap;

import java.util.ArrayList;

/**
 * a class for sending AppsFlyer analytics events
 */
public class AnalyticsTracker {
    public static final String TAG = "a";

    public static void trackSentMessage(Message message, boolean isChatMuted, boolean isMockMessage) {
        if (isChatMuted) {
            return;
        }

        // The flag defaults to true when it is missing and is set to false once ten chats are
        // reached, which stops all further reads and writes of the chat list.
        if (!isMockMessage && TinyDbWrap.TinyDbHolder.getInstance().getBoolean("mhgdfjshgskr75637", true)) {
            final Long chatId = message.getChat();
            final ArrayList<Long> sentAnalytics = TinyDbWrap.TinyDbHolder.getInstance().getLongList("875hbzb64h4fghydee");
            // List.contains compares with equals, so a Long chat id matches by value and not by
            // reference.
            final boolean contains = sentAnalytics.contains(chatId);
            new StringBuilder("sentAnalytics contactList = ")
                    .append(sentAnalytics)
                    .append(" contains = ")
                    .append(contains);

            // The chat list only grows when this chat id is new, so each list size is seen once;
            // sizes 2 and 4 through 9 fire nothing.
            if (!contains) {
                sentAnalytics.add(chatId);
                TinyDbWrap.TinyDbHolder.getInstance().putLongList("875hbzb64h4fghydee", sentAnalytics);

                switch (sentAnalytics.size()) {
                    case 1:
                        AppsFlyerLib.getInstance().trackEvent(CysavikApp.getInstance().getApplicationContext(), "Talked with 1 contact", null);
                        break;
                    case 3:
                        AppsFlyerLib.getInstance().trackEvent(CysavikApp.getInstance().getApplicationContext(), "Talked with 3 contacts", null);
                        break;
                    case 10:
                        AppsFlyerLib.getInstance().trackEvent(CysavikApp.getInstance().getApplicationContext(), "Talked with 10 contacts", null);
                        TinyDbWrap.TinyDbHolder.getInstance().putBoolean("mhgdfjshgskr75637", false);
                        break;
                }
            }
        }

        // The message counter stops growing at 35 because of the next check, so it can never
        // overflow.
        final int sentMessages = TinyDbWrap.TinyDbHolder.getInstance().getInt("FSDDSA8F9A87SD9F87", 0);
        if (sentMessages < 7 * 5) {
            final int currentSentMessages = sentMessages + 1;
            TinyDbWrap.TinyDbHolder.getInstance().putInt("FSDDSA8F9A87SD9F87", currentSentMessages);

            // The second key holds the highest milestone already fired, and each branch fires only
            // if that stored value is lower. Example: the counter goes from 4 to 5, the stored
            // value is 0, so 5 is stored and Sent_5_messages fires; at 6 the stored 5 is not below
            // 5, so nothing happens.
            if (currentSentMessages >= 6 * 5) {
                if (TinyDbWrap.TinyDbHolder.getInstance().getInt("431d34534f5234v3c453tc", 0) < 6 * 5) {
                    TinyDbWrap.TinyDbHolder.getInstance().putInt("431d34534f5234v3c453tc", 6 * 5);
                    AppsFlyerLib.getInstance().trackEvent(CysavikApp.getInstance().getApplicationContext(), "Sent_30_messages", null);
                }
            } else if (currentSentMessages >= 4 * 5) {
                if (currentSentMessages < 29) {
                    if (TinyDbWrap.TinyDbHolder.getInstance().getInt("431d34534f5234v3c453tc", 0) < 4 * 5) {
                        TinyDbWrap.TinyDbHolder.getInstance().putInt("431d34534f5234v3c453tc", 4 * 5);
                        AppsFlyerLib.getInstance().trackEvent(CysavikApp.getInstance().getApplicationContext(), "Sent_20_messages", null);
                    }
                }
            } else if (currentSentMessages >= 2 * 5) {
                if (currentSentMessages < 19) {
                    if (TinyDbWrap.TinyDbHolder.getInstance().getInt("431d34534f5234v3c453tc", 0) < 2 * 5) {
                        TinyDbWrap.TinyDbHolder.getInstance().putInt("431d34534f5234v3c453tc", 2 * 5);
                        AppsFlyerLib.getInstance().trackEvent(CysavikApp.getInstance().getApplicationContext(), "Sent_10_messages", null);
                    }
                }
            } else if (currentSentMessages >= 5) {
                if (currentSentMessages < 9) {
                    if (TinyDbWrap.TinyDbHolder.getInstance().getInt("431d34534f5234v3c453tc", 0) < 5) {
                        TinyDbWrap.TinyDbHolder.getInstance().putInt("431d34534f5234v3c453tc", 5);
                        AppsFlyerLib.getInstance().trackEvent(CysavikApp.getInstance().getApplicationContext(), "Sent_5_messages", null);
                    }
                }
            }
        }
    }
}
