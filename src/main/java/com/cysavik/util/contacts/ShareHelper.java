/*
 * Starts sharing and invite flows. shareContact sends the share link by e-mail, through a generic
 * chooser or to one package picked by a TypesContact value, while showPhoneChooser picks one of a
 * contact's phones and openSms prefills an invite SMS. When no app is found, a toast is shown, and
 * the share paths also report a non-fatal. Each launch casts the given Context to an Activity, so
 * callers must pass one. The single instance holds only the open phone chooser dialog, which is
 * cleared on dismiss.
 */
package com.cysavik.util.contacts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database2.PhoneContact;
import com.cysavik.enums.TypesContact;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.ui.view.GuardedAlertDialog;
import com.cysavik.util.AppUtils;

import java.util.ArrayList;

public final class ShareHelper {

    private static final String[] messengerPackages;
    /**
     * Substrings matched with contains against each e-mail-capable app's package; an app whose
     * package contains an entry is offered in the e-mail chooser.
     */
    public static final String[] emailPackages = {
            "microsoft.office.outlook",
            "my.mail",
            "appple.app.email",
            "mailapp",
            "android.gm",
            "cloudmagic.mail",
            "mailboxapp",
            "android.apps.inbox",
            "mms",
            "yandex.mail",
            "android.email"
    };

    /**
     * The phone chooser being shown, or null; onDialogDismissed resets it so a new one can be
     * built.
     */
    private  AlertDialog chooserDialog;

    static {
        messengerPackages = new String[]{
                "com.tencent",
                "tv.periscope.android", // Periscope
                "vkontakte.android",
                "facebook.katana",
                "facebook.orca",
                "google.android.apps.plus", // Google Plus
                "instagram.android", // instagram
                "twitter.android", // twitter
                "ok.android", // Odnoklassniki
                // Messengers
                "google.android.apps.messaging",
                "whatsapp", // whatsapp
                "viber.voip", // viber
                "skype.raider", // skype
                "telegram.messenger", // telegram
                "snapchat.android", // Snapchat
                "com.oovoo", // oovoo
                "talkandroid",
                "linkedin.android", // LinkedIn
                // Emails
                "mail.mailapp",
                "yandex.mail", // yandex mail
                "google.android.apps.inbox", // google inbox
                "microsoft.office.outlook", // Microsoft Outlook

                "google.android.gm", // google mail
                "my.mail",
                "me.bluemail.mail", // BlueMail
                "cloudmagic.mail", // Cloud Magic
                "im.fantastic.allmail",
                "rambler.mail", // RAMBLER mail

                "imo.android.imoim", // imo
                "google.android.talk", // hangouts
                "jp.naver.line.android", // LINE
                "vk.snapster",
                "com.kakao.talk", // KakaoTalk
                "com.icq.mobile.client", // ICQ new
                "qip.mobile", // QIP Mobile
                "mts.talker", // mts talker
                "shapeservices.sicher", // Sicher
                "bittorrent.chat", // bittorrent
                "drug.vokrug",

                "yahoo.mobile.client.android.im", // Yahoo! Messenger
                "yahoo.mobile.client.android.mail", //Yahoo! Mail

                "beetalk", // beetalk
                "myyearbook.m", // MyYearbook
                "jnj.mocospace.android", // MocoSpace and social
                "kik.android", // Kik
                "playstation.mobilemessenger", // PS Message
                "thoughtcrime.securesms", // Signal
                "de.shapeservices.impluslite", // IM+ Messenger
                ".twofours.surespot", // Surespot secure IM
                "threema.app", // Threema
                "zing.zalo", // Zalo
                "sec.chaton", // Samsung ChatON

                "badoo.mobile", // Badoo / social
                "mamba.client", // Mamba
                "lovoo.android", // lovoo
                "topface.topface", // TOPFACE
                "mail.my", // my.com
                "hitwe.android", // Hitwe social

                "tumblr", // Tumblr
                "myyearbook.m", // MyYearbook.com
                "com.weico" // Weico
        };
    }

    /**
     * Returns the instance created when ShareHelperHolder first loads.
     */
    public static ShareHelper getInstance() {
        return ShareHelperHolder.instance;
    }
    private ShareHelper() {
    }


    public static void shareContact(Context context, TypesContact type) {
        // Returns without a word for missing arguments and for types whose isAvailable check
        // fails.
        if (context == null || type == null || !type.isAvailable(context)) {
            return;
        }
        String packge = type.getPackage();
        // Only EMAIL and OTHER may lack a package, since they build their own intent lists.
        if (packge == null && type != TypesContact.EMAIL && type != TypesContact.OTHER) {
            return;
        }
        if (type == TypesContact.EMAIL) {
            try {
                // message/rfc822 limits candidates to apps that take e-mail content; an empty
                // result ends the call without a toast.
                ArrayList<Intent> shareIntents = AppUtils.createShareIntents(context, "message/rfc822");
                if (!shareIntents.isEmpty()) {
                    ArrayList<Intent> emailIntents = new ArrayList<>();
                    for (Intent intent : shareIntents) {
                        for (String mailPackage : emailPackages) {
                            if (intent.getPackage().contains(mailPackage)) {
                                emailIntents.add(intent);
                            }
                        }
                    }
                    // Throwing here reuses the catch below, so having no listed mail app gives the
                    // same toast and report as a missing activity.
                    if (emailIntents.size() == 0) {
                        throw new ActivityNotFoundException();
                    }
                    // The first intent becomes the chooser target and the rest are offered beside
                    // it through EXTRA_INITIAL_INTENTS.
                    Intent chooser = Intent.createChooser(emailIntents.remove(0), context.getString(R.string.intent_chooser_send_email));
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, emailIntents.toArray(new Parcelable[emailIntents.size()]));
                    // NEW_TASK with MULTIPLE_TASK opens the chooser in a new task; the negative
                    // request code passed next means no result comes back.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    ((Activity) context).startActivityForResult(chooser, -1);
                }
            } catch (ActivityNotFoundException e) {
                    MessageHelper.showStringToastDefault(R.string.no_appropriate_apps);
                    CysavikApp.reportNonFatal(e);
                }
        } else if (type == TypesContact.OTHER) {
            try {
                // Same chooser layout as the e-mail branch, but unfiltered, so every text/plain
                // share target is offered.
                ArrayList<Intent> shareIntent = AppUtils.createShareIntents(context, "text/plain");
                if (!shareIntent.isEmpty()) {
                    Intent chooser = Intent.createChooser(shareIntent.remove(0), context.getString(R.string.intent_chooser_send_other));
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntent.toArray(new Parcelable[shareIntent.size()]));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    ((Activity) context).startActivityForResult(chooser, -1);
                }
            } catch (ActivityNotFoundException e) {
                    MessageHelper.showStringToastDefault(R.string.no_appropriate_apps);
                    CysavikApp.reportNonFatal(e);
                }
        } else {
            // Direct share: sends the share URL as plain text to the one package named by the
            // type.
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.setPackage(packge);
            intent.putExtra("android.intent.extra.TEXT", CysavikApp.getInstance().getShareUrl());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                ((Activity) context).startActivityForResult(intent, -1);
            } catch (ActivityNotFoundException e) {
                    MessageHelper.showStringToastDefault(R.string.no_appropriate_apps);
                    CysavikApp.reportNonFatal(e);
                }
        }
    }

    public final void showPhoneChooser(final BaseAppCompatActivity activity, final PhoneContact contact) {
        // Needs a non-null activity and a contact with at least one phone; otherwise it does
        // nothing.
        if (activity != null && contact != null && contact.getPhoneArray() != null && contact.getPhoneArray().size() > 0) {
            if (contact.getPhoneArray().size() > 1) {
                // When canShowDialog returns true for the current chooserDialog, the method
                // returns without building a new dialog.
                if (GuardedAlertDialog.canShowDialog(activity, chooserDialog)) {
                    return;
                }
                AlertDialog.Builder build = new AlertDialog.Builder(activity, R.style.startJustifyTheme);
                // setItems takes an array, so the phones are copied in list order and each clicked
                // index matches getPhoneArray.
                String[] phones = new String[contact.getPhoneArray().size()];
                for (int i = 0; i < contact.getPhoneArray().size(); i++) {
                    phones[i] = contact.getPhoneArray().get(i);
                }
                build.setTitle(R.string.title_alert_dialog_choose)
                        .setItems(phones, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                ShareHelper.openSms(activity, contact.getPhoneArray().get(which));
                            }
                        });
                chooserDialog = build.create();
                // Clearing the field on dismiss lets the next call create a fresh dialog.
                chooserDialog.setOnDismissListener(dialog -> onDialogDismissed(dialog));

                chooserDialog.show();
            } else {
                // A single phone skips the dialog and goes straight to the SMS screen.
                openSms(activity, contact.getPhoneArray().get(0));
            }
        }
    }

    private void onDialogDismissed(DialogInterface dialog) {
        chooserDialog = null;
    }

    private static void openSms(Context context, String phone) {
        // Null or empty phones are ignored.
        if (!TextUtils.isEmpty(phone)) {
            Intent sendIntent = new Intent("android.intent.action.VIEW");

            // First tries VIEW on a bare smsto: URI with the number in the address extra; the
            // SENDTO fallback below puts the number in the URI instead.
            sendIntent.setData(Uri.parse("smsto:"));
            sendIntent.putExtra("address", phone);
            CysavikApp app = CysavikApp.getInstance();
            new StringBuilder().append("getInviteSms mInviteSmsText ").append(app.inviteBodyMessage);
            // Fills the invite texts lazily, the first time an SMS is prepared while they are
            // empty.
            if (TextUtils.isEmpty(app.inviteBodyMessage)) {
                app.initInviteText();
            }
            new StringBuilder().append("getInviteSms after getting mInviteSmsText ").append(app.inviteBodyMessage).append(" mInviteUrl ").append(app.inviteSmsText);

            String smsBody = "";
            // In right-to-left locales the link goes on a new line after U+202B, a right-to-left
            // embedding mark; otherwise one space joins message and link.
            if (AppUtils.isRtlLocale()) {
                smsBody = app.inviteBodyMessage + "\n\u202b" + app.inviteSmsText;
            } else {
                smsBody = app.inviteBodyMessage + " " + app.inviteSmsText;
            }
            sendIntent.putExtra("sms_body", smsBody);
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Falls back to SENDTO when no activity handles the VIEW intent. Example: the phone
            // "+1 555" becomes smsto:%2B1%20555 after Uri.encode.
            if (!AppUtils.hasActivityFor(context, sendIntent)) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("smsto:" + Uri.encode(phone)));
                intent.putExtra("sms_body", smsBody);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    ((Activity) context).startActivityForResult(intent, -1);
                } catch (ActivityNotFoundException e) {
                    MessageHelper.showStringToast(R.string.no_appropriate_apps, Toast.LENGTH_LONG);
                }
            } else {
                try {
                    ((Activity) context).startActivityForResult(sendIntent, -1);
                } catch (ActivityNotFoundException e) {
                    MessageHelper.showStringToast(R.string.no_appropriate_apps, Toast.LENGTH_LONG);
                }
            }
        }
    }


    /**
     * Builds the share message: the sharing text, a newline, then the share URL with the current
     * user id appended directly, with no separator.
     */
    public static String getShareText() {
        AppUtils.isAlwaysAllowed();
        String url = CysavikApp.getInstance().getShareUrl();
        return CysavikApp.getInstance().getString(R.string.text_for_sharing) + "\n" + url + CurrentUser.getCurrentUserId();
    }

     /**
      * Holder idiom: loading this class on first access creates the single ShareHelper.
      */
     private static final class ShareHelperHolder {
        private static final ShareHelper instance;
         static {

             instance = new ShareHelper();

         }

     }
}
