/*
 * Shared lifecycle logic for the app's activity base classes, which call it with an ActivityHost.
 * The static methods style the window and transitions, toggle the app's ready flag, turn
 * incoming-message events into MessageNotification events, and decode in-app notification results.
 * The instance methods own one NotificationPopup per helper. When a popup action fires outside
 * MainActivity, the helper writes the action into an Intent, sets result code 300 and finishes the
 * host. storeResult passes codes 300, 320 and 1002 back the same way through each non-main host,
 * and handleActivityResult rebuilds the action where the result lands.
 */
package com.cysavik.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Message;
import com.cysavik.database2.User;
import com.cysavik.events.Event;
import com.cysavik.exception.OnStopException;
import com.cysavik.model.chat.ChatNotificationHelper;
import com.cysavik.model.chat.MessageProcessor;
import com.cysavik.popup.NotificationPopup;
import com.cysavik.util.AppUtils;

import de.greenrobot.event.EventBus;

public class ActivityHelper {
  public final static String TAG = "m";

  /**
   * Last result set on the host by dispatchNotificationAction or storeResult. It is
   * package-private so LifecycleActivity can expose it along with pendingResultCode.
   */
  Intent pendingIntent;
  int pendingResultCode;
  private boolean resultPending;
  protected NotificationPopup notificationPopup;

  /**
   * Called from onCreate. The locale and enter transition apply to every host. The status bar
   * colour is set only on Lollipop and later, and never for NavigationActivity. Drawing system bar
   * backgrounds must be on and translucent status off for setStatusBarColor to take effect.
   */
  public static void applyActivityStyle(ActivityHost host) {
    AppUtils.forceEnglishLocale(host.getResources());
    // The ready flag is false from create and resume until applyPauseTransition sets it to true.
    CysavikApp.getInstance().setReady(false);
    host.overridePendingTransition(R.anim.pull_in_from_down_with_alpha, R.anim.anim_hold);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
        && !(host instanceof NavigationActivity)) {
      Window window = host.getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.setStatusBarColor(ContextCompat.getColor(CysavikApp.getInstance(), R.color.navbar_color));
    }
  }

  public final void registerNotificationPopup(ActivityHost commonActivity) {
    // The popup is created once per helper, so its action callback keeps the host passed on the
    // first call.
    if (notificationPopup == null) {
      notificationPopup = new NotificationPopup(commonActivity, commonActivity.getWindow().getDecorView(),
                      action -> dispatchNotificationAction(commonActivity, action));
    }

    EventBus eventBus = EventBus.getDefault();
    NotificationPopup popup = notificationPopup;
    new StringBuilder().append(commonActivity).append(" register");
    // EventBus throws when a subscriber it already holds is registered again, so repeated onStart
    // calls check first.
    if (!eventBus.isRegistered(popup)) {
      eventBus.register(popup);
    }
  }

  private void dispatchNotificationAction(@NonNull ActivityHost commonActivity,
      Event.Notification2.NotificationBase action) {
    // MainActivity handles the action in place. Any other host serialises it: writeToIntent stores
    // the action's data and the extra keeps its class name. This lets handleActivityResult rebuild
    // the action by reflection in the activity that receives result 300.
    if (commonActivity instanceof MainActivity) {
      action.onClick((MainActivity) commonActivity);
    } else {
      pendingIntent = new Intent();
      pendingResultCode = 300;

      action.writeToIntent(pendingIntent);
      pendingIntent.putExtra("notification_in_app", action.getClass().getName());
      resultPending = true;
      commonActivity.setResult(pendingResultCode, pendingIntent);
      commonActivity.finish();
    }
  }

  public final void unregisterNotificationPopup(ActivityHost commonActivity) {
    // Any exception in this sequence is wrapped in OnStopException and reported as non-fatal
    // instead of propagating out of onStop.
    try {
      NotificationPopup popup = this.notificationPopup;
      new StringBuilder().append(commonActivity).append(" unregister");
      EventBus eventBus = EventBus.getDefault();
      if (eventBus.isRegistered(popup)) {
        eventBus.unregister(popup);
      }
      // The popup is hidden with its default animation style, then popup_anim is set back for the
      // next time it is shown.
      popup.setAnimationStyle(popup.defaultAnimationStyle);
      popup.hidePopup();
      popup.setAnimationStyle(R.style.popup_anim);
    } catch (Exception e) {
      CysavikApp.reportNonFatal(new OnStopException(e));
    }
  }

  // region statics
  public static void resumeApp() {
    CysavikApp.getInstance().setReady(false);
  }

  public static void applyPauseTransition(ActivityHost host) {
    host.overridePendingTransition(R.anim.anim_hold, R.anim.push_out_to_down);

    CysavikApp.getInstance().setReady(true);
  }

  /**
   * @return TRUE - the result has been handled, FALSE - you should handle it by yourself
   */
  public static boolean handleActivityResult(@NonNull ActivityHost commonActivity,
      @Nullable Intent data, int resultCode) {
    // Only code 300 is consumed, and every path through it returns true, even when the data, the
    // class-name extra or the instance cannot be obtained. Example: an extra holding the name of a
    // NotificationBase subclass is loaded and built through its no-argument constructor by
    // newInstance. It is then filled by readFromIntent and clicked only when the host is the main
    // activity.
    switch (resultCode) {
      // result carrying an in-app notification
      case 300:
        if (data == null) {
          return true;
        }

        Event.Notification2.NotificationBase notificationBase = null;
        try {
          String clsName = data.getStringExtra("notification_in_app");
          if (clsName == null) {
            return true;
          }
          Class<?> clz = Class.forName(clsName);
          if (clz == null) {
            return true;
          }
          notificationBase =
              (Event.Notification2.NotificationBase) clz.newInstance();
        } catch (ClassNotFoundException e) {
          CysavikApp.reportNonFatal(e);
        } catch (InstantiationException e) {
          CysavikApp.reportNonFatal(e);
        } catch (IllegalAccessException e) {
          CysavikApp.reportNonFatal(e);
        }

        // Reached with null after any of the reflection failures reported above.
        if (notificationBase == null) {
          return true;
        }
        notificationBase.readFromIntent(data);
        if (commonActivity.isMainActivity()) {
          notificationBase.onClick((MainActivity) commonActivity);
        }
        return true;

      default:
        return false;
    }
  }

  /**
   * Drops the event while the host is stopped or when flagThree is false. A notification is posted
   * only when the message's chat is not muted and flagTwo is set.
   */
  public static void onIncomingMessage(Event.MessagesBatchEvent incomingMessagesEvent, ActivityHost commonActivity) {
    if (commonActivity.isStopped()) {
      return;
    }
    new StringBuilder("onEventMainThread Event.IncomingMessages commonActivity = ").append(commonActivity);


    if (!incomingMessagesEvent.flagThree) {
      return;
    }
    Chat chat = incomingMessagesEvent.chat;
    Message receivedMessage = incomingMessagesEvent.message;
    if (MessageProcessor.isNotMuted(receivedMessage.getChat()) && incomingMessagesEvent.flagTwo) {

      String typeName;
      // Suggestion chats use a fixed string. Other chats get their text from
      // ChatNotificationHelper, with the sender loaded from the database.
      if (chat.isSuggestion()) {
        typeName = commonActivity.getString(R.string.user_recieve_text_message);
      } else {
        receivedMessage.getNotifTitle();
        boolean group = chat.isGroup();
        CysavikApp app = CysavikApp.getInstance();
        User owner = receivedMessage.obtainOwnerFromDb();
        chat.isSuggestion();
        typeName = ChatNotificationHelper.getNotificationText(receivedMessage,
            "", group, app, owner);
      }
      Event.Notification2.MessageNotification messageNotif =
          new Event.Notification2.MessageNotification(chat, chat.getName(), typeName,
              incomingMessagesEvent.messages);
      String type = receivedMessage.getType();
      // Only geo_ar and ar messages carry their internal id on the notification; other types leave
      // messageId at its default.
      switch (type) {
        case "geo_ar":
        case "ar":
          messageNotif.messageId = receivedMessage.getInternalId();
          break;
      }
      EventBus.getDefault().post(messageNotif);
    }
  }
  // endregion statics

  public final void storeResult(int resultCode, Intent data, ActivityHost commonActivity) {
    // Only a non-main host passes these three codes on. It sets the same code and data as its own
    // result and finishes, so each finish moves the result back one activity until a main activity
    // receives it. Example: result 320 reaching a non-main host is forwarded unchanged, while code
    // 0 or any other code is left to the host.
    if (!commonActivity.isMainActivity() &&
            (resultCode == 300 || resultCode == 320 || resultCode == 1002)) {
      resultPending = true;
      pendingIntent = data;
      pendingResultCode = resultCode;
      commonActivity.setResult(pendingResultCode, data);
      commonActivity.finish();
    }
  }
}
