/*
 * Runs the screen where the user enters the SMS confirmation code for the phone number held in
 * preferences. onCreate builds a wrong-code dialog and a digit-only code field whose watcher
 * starts verification. It also registers an SMS broadcast receiver, requests a code and starts a
 * Timer that ticks once a second. The timer thread never touches views: it posts numbered messages
 * to a main-thread Handler, which updates the resend label as it moves from a wait, to a call
 * request, to a 30-second wait, to an "send new SMS" action. Subclasses change the flow by
 * overriding getPhoneActivityClass, requestSmsCode, sendSmsCode and verifyCode.
 */
package com.cysavik.ui.activity.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.appsflyer.AppsFlyerLib;
import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.signin.RegistrationTasks;
import com.cysavik.asynctask.signin.RequestCallTask;
import com.cysavik.asynctask.signin.ResendSmsTask;
import com.cysavik.asynctask.signin.SmsCodeVerifyTask;
import com.cysavik.cnsn.R;
import com.cysavik.enums.RegistrationState;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.receiver.SmsReceiver;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.ui.view.HelveticaEditText;
import com.cysavik.util.AnalyticsHelper;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CustomRuntimeException;
import com.cysavik.util.PhoneNumberFormattingWatcher;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class SmsConfirmActivity extends BaseAppCompatActivity {

    private static final String TAG = "SmsConfirmActivity";

    /**
     * Built while the activity is constructed on the main thread, so messages posted from the
     * timer thread are handled on the UI thread.
     */
    private final Handler handler = new Handler(new CodeLoaderHandler());

    public HelveticaEditText codeInput;
    private View okButton;

    /**
     * Maximum number of digits CodeInputFilter lets into the code field; it comes from an integer
     * resource in onCreate.
     */
    int codeLimit;
    /**
     * Used for the resend label while it is disabled and as the starting colour of the views made
     * by ResendTextViewFactory.
     */
    int hintColor;
    private int activeColor;

    public View progressView;
    /**
     * Dismissing it, whether from the OK button, the second button or onResume, clears the code
     * field through the dismiss listener.
     */
    public Dialog dialog;
    private ResendTimerTask countdownTask;
    private Timer countdownTimer;
    private TextView wrongNumberView;
    private TextView descriptionView;
    private TextView phoneView;
    private SmsCodeWatcher codeWatcher;
    private PhoneNumberFormattingWatcher phoneWatcher;
    public SmsReceiver smsReceiver;
    String phone;
    private View secondButton;
    /**
     * Set by the call-request click on the main thread and read and reset by the timer task when
     * its wait reaches zero.
     */
    private boolean callRequested = false;
    private View contactButton;
    private TextSwitcher resendSwitcher;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        setContentView(R.layout.activity_sms_confirm);
        // Falls back to an empty string when nothing is stored under this key.
        phone = TinyDbWrap.TinyDbHolder.getInstance().getString("kjhgksdhjgnrsmnrr7743", "");
        progressView = findViewById(R.id.progress);
        // The event is tracked only while this flag is unset; setting it right after keeps later
        // launches from tracking it again.
        if (!TinyDbWrap.TinyDbHolder.getInstance().getBoolean("3y8r77r873yr487y", false)) {
            AppsFlyerLib.getInstance().trackEvent(CysavikApp.getInstance().getApplicationContext(),
                    "SMS_request", null);
            TinyDbWrap.TinyDbHolder.getInstance().putBoolean("3y8r77r873yr487y",
                    true);
        }

        // The dialog layout is inflated first so its buttons can be wired before the dialog itself
        // is created further down.
        final View view = getLayoutInflater().inflate(R.layout.sms_dialog,
                null);
        okButton = view.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                GoogleAnalyticsTracker.sendEvent("Code input", "Wrong code", "Ok");
            }
        });
        secondButton = view.findViewById(R.id.second_button);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes to whichever phone screen getPhoneActivityClass returns, so a subclass
                // picks the target.
                RegistrationTasks.returnToPhoneScreen(SmsConfirmActivity.this, getPhoneActivityClass());
                dialog.dismiss();
                GoogleAnalyticsTracker.sendEvent("Code input", "Wrong code", "New sms");
            }
        });
        contactButton = view
                .findViewById(R.id.contact_developers_registration);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mail chooser is not opened if the activity is already gone.
                if (!AppUtils.isActivityGone(SmsConfirmActivity.this))
                    AppUtils.sendEmailChooser(SmsConfirmActivity.this,
                            phone,
                            R.string.developers_mail_subject_registration_code_error,
                            R.string.developers_mail_body_registration);
            }
        });
        toolbar = (Toolbar) findViewById(R.id.activity_sms_toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        ((TextView) toolbar.findViewById(R.id.title))
                .setText(R.string.confirm_number);
        toolbar.findViewById(R.id.menu_item_accept).setVisibility(View.GONE);

        codeLimit = getResources().getInteger(R.integer.code_limit);
        codeInput = (HelveticaEditText) findViewById(R.id.sms_code);
        codeWatcher = new SmsCodeWatcher();
        codeInput.addTextChangedListener(codeWatcher);
        // setFilters replaces any filters declared in the layout with this single filter.
        InputFilter filter = new CodeInputFilter(this);
        codeInput.setFilters(new InputFilter[]{filter});
        phoneView = (TextView) findViewById(R.id.sms_activity_phone);
        // The watcher is attached before setText so the stored number passes through it when
        // displayed.
        phoneWatcher = AppUtils.createUpperCaseKey(AppUtils.getDeviceCountry(this));
        phoneView.addTextChangedListener(phoneWatcher);
        phoneView.setText(phone);
        wrongNumberView = (TextView) findViewById(R.id.wrong_number);
        wrongNumberView.setOnClickListener(this::onWrongNumberClick);
        hintColor = getResources().getColor(R.color.unselected_edit_text_hint);
        activeColor = getResources().getColor(R.color.tab_main_navigation_bg_normal);

        descriptionView = (TextView) findViewById(R.id.sms_description);
        resendSwitcher = (TextSwitcher) findViewById(R.id.resend_code);
        ViewSwitcher.ViewFactory factory = new ResendTextViewFactory(this);
        // setFactory creates the switcher's child views, so it must come before
        // startResendCountdown calls setText on the switcher.
        resendSwitcher.setFactory(factory);
        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        resendSwitcher.setInAnimation(in);
        resendSwitcher.setOutAnimation(out);
        // Needs descriptionView and the configured switcher, so it must follow both being set up.
        startResendCountdown();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Holo));
        dialogBuilder.setView(view);
        dialog = dialogBuilder.create();
        // Clearing the field lets the user type a fresh code; the watcher sees length 0 and does
        // not verify.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (codeInput != null) {
                    codeInput.setText("");
                }
            }
        });
        smsReceiver = new SmsReceiver();
        smsReceiver.activityRef = new WeakReference<>(this);
        // The receiver holds the activity only weakly, and it is unregistered in onDestroy.
        IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        smsFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(smsReceiver, smsFilter);

        // Virtual, so the auth subclass requests the code under a different registration state.
        requestSmsCode();
        // The event label depends on a stored flag, choosing "Show (unique)" or "Show".
        GoogleAnalyticsTracker.sendEvent("Code input", TinyDbWrap.TinyDbHolder.getInstance().getBoolean("as70d98a09s8d0a98s098a") ? "Show (unique)" : "Show");
        AnalyticsHelper.sendEvent("Code_input_screen");
    }

    /**
     * "Wrong number" behaves exactly like the back button, which returns to the phone screen.
     */
    private void onWrongNumberClick(View v) {
        onBackPressed();
    }

    /**
     * Overridden by the auth subclass; both dialog navigation and back navigation go through it.
     */
    Class<? extends PhoneConfirmActivity> getPhoneActivityClass() {
        return PhoneConfirmActivity.class;
    }


    /**
     * Resets the screen to a 60-second wait with the label disabled and without a click action. A
     * fresh task always starts at 60 seconds in the WAIT state. It is called from onCreate and
     * from the "send new SMS" click, which only becomes available after the previous timer has
     * stopped.
     */
    private void startResendCountdown() {
        descriptionView.setText(getString(R.string.sms_description));
        resendSwitcher.setEnabled(false);
        resendSwitcher.setText(getString(R.string.recall_timer, "60"));
        resendSwitcher.setOnClickListener(null);
        countdownTask = new ResendTimerTask();
        countdownTimer = new Timer();
        // The first tick fires after one second and the next ones follow every second.
        countdownTimer.schedule(countdownTask, 1000L, 1000L);
    }

    /**
     * Synchronized because both the main thread (onDestroy) and the timer thread (run) call it;
     * nulling the fields makes a second call do nothing.
     */
    private synchronized void stopResendCountdown() {
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    /**
     * The registration state passed here tells the adding-phone flow apart from the auth flow in
     * the subclass.
     */
    void requestSmsCode() {
        RegistrationTasks.requestSmsCode(RegistrationState.IS_CONFIRM_SMS_ADDING);
    }

    void sendSmsCode(String phone) {
        new ResendSmsTask(SmsConfirmActivity.this).resendSms(new String[]{phone});
    }

    void verifyCode(CharSequence charSequence) {
        new SmsCodeVerifyTask(SmsConfirmActivity.this).verifySmsCode(new String[]{charSequence.toString()});
    }

    @Override
    protected void onDestroy() {
        // The timer and the receiver are released before super.onDestroy.
        stopResendCountdown();
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
        super.onDestroy();
        // Detaching listeners drops the references the views and dialog hold back to this
        // activity.
        phoneView.removeTextChangedListener(phoneWatcher);
        okButton.setOnClickListener(null);
        secondButton.setOnClickListener(null);
        contactButton.setOnClickListener(null);
        codeInput.removeTextChangedListener(codeWatcher);
        wrongNumberView.setOnClickListener(null);
        dialog.setOnDismissListener(null);
    }

    /**
     * The timer moves WAIT to PHONE once a call is requested, then PHONE to SMS after a 30-second
     * wait, then SMS to SMS_SEND, where it stops.
     */
    enum ResendCodeType {
        PHONE, SMS, SMS_SEND, WAIT
    }

    /**
     * Verification fires when the text is exactly four characters long. This check is separate
     * from codeLimit. Events within 500 ms of the last accepted one are ignored.
     */
    private final class SmsCodeWatcher implements TextWatcher {

        private long lastChangeTime;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // verify once four digits are entered, at most every 500 ms
            if (s.length() == 4) {
                if (lastChangeTime == 0
                        || System.currentTimeMillis() - lastChangeTime > 500) {
                    lastChangeTime = System.currentTimeMillis();
                    verifyCode(s);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Returning "" rejects an edit, null accepts it unchanged, and a subsequence accepts it
     * shortened. For a deletion the source is empty, so returning "" still lets the deletion
     * happen; this is how the dismiss listener clears a full field.
     */
    static final class CodeInputFilter implements InputFilter {

        private WeakReference<SmsConfirmActivity> activityRef;

        public CodeInputFilter(SmsConfirmActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // Once the activity has been collected, every insertion is rejected.
            SmsConfirmActivity activity = this.activityRef.get();
            if (activity == null) {
                return "";
            }
            // A full field rejects any new characters, including ones that would replace a
            // selection.
            if (activity.codeInput.length() >= activity.codeLimit) {
                return "";
            }
            // This is the room left after removing the span being replaced. For example, with
            // codeLimit 4, dest "12" and an insert at the end (dstart = dend = 2), keep = 4 - (2 -
            // 0) = 2.
            int keep = activity.codeLimit - (dest.length() - (dend - dstart));

            // A single non-digit rejects the whole insertion, so pasting "12a" inserts nothing.
            for (int i = start; i < end; i++) {
                if (!Character.isDigit(source.charAt(i))) {
                    return "";
                }
            }
            // Continuing the example, pasting "3456" keeps only "34".
            if (end - start > keep) {
                return source.subSequence(start, start + keep);
            }
            return null;
        }
    }

    /**
     * Runs on the Timer thread. Each tick decrements secondsLeft and posts a type-10 update; when
     * the count reaches zero, the state switch picks the next label, duration and message type.
     */
    private final class ResendTimerTask extends TimerTask {

        private int secondsLeft = 60;
        private int resendLabelRes = R.string.recall_timer;
        private ResendCodeType resendState = ResendCodeType.WAIT;

        @Override
        public void run() {
            // Stops its own timer once the activity is finishing, so no more messages are posted.
            if (isFinishing()) {
                stopResendCountdown();
                return;
            }
            secondsLeft--;
            // Sent before the state switch, so on the zero tick the label briefly shows the old
            // text with 0 before the state message replaces it.
            sendTick(10);
            if (secondsLeft <= 0) {
                switch (resendState) {
                    case WAIT:
                        resendLabelRes = R.string.call_request;
                        // Setting secondsLeft to 1 makes the next tick reach zero again, so the
                        // WAIT case re-runs every second until a call has been requested.
                        secondsLeft = 1;
                        if (callRequested) {
                            resendState = ResendCodeType.PHONE;
                            callRequested = false;
                        } else {
                            // Re-sent on every polling second, so the call-request label stays
                            // enabled with its click action.
                            sendTick(14);
                        }
                        break;
                    case SMS:
                        resendLabelRes = R.string.send_new_sms;
                        resendState = ResendCodeType.SMS_SEND;
                        sendTick(13);
                        // The timer ends here; a new countdown starts only when the user taps the
                        // "send new SMS" label.
                        stopResendCountdown();
                        break;
                    case PHONE:
                        // After a call request there is a 30-second wait before an SMS resend is
                        // offered.
                        secondsLeft = 30;
                        resendLabelRes = R.string.resend_sms_timer;
                        resendState = ResendCodeType.SMS;
                        sendTick(11);
                        break;
                    case SMS_SEND:
                        secondsLeft = 60;
                        resendLabelRes = R.string.recall_timer;
                        resendState = ResendCodeType.WAIT;
                        sendTick(12);
                        break;
                }
            }
        }

        /**
         * The label string resource goes in arg1 and the seconds go in arg2; the handler formats
         * them with getString(arg1, arg2).
         */
        private void sendTick(int type) {
            Message msg = new Message();
            msg.what = type;
            msg.arg1 = resendLabelRes;
            msg.arg2 = secondsLeft;
            SmsConfirmActivity.this.handler.sendMessage(msg);
        }
    }

    /**
     * Handles the message types on the main thread. Type 10 refreshes the text, 11 and 12 disable
     * the label, 13 offers an SMS resend, 14 offers a call request, and any other type throws.
     */
    private final class CodeLoaderHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // Returning false leaves the message unhandled once the activity is finishing.
            if (isFinishing()) {
                return false;
            }
            switch (msg.what) {
                case 11:
                    setResendDisabled(msg);
                    descriptionView.setText(getString(R.string.sms_description));
                    break;
                case 13:
                    resendSwitcher.setEnabled(true);
                    // setText animates to the switcher's other child, so getCurrentView afterwards
                    // returns the newly shown view to recolour.
                    resendSwitcher.setText(getString(msg.arg1, msg.arg2));
                    ((TextView) resendSwitcher.getCurrentView())
                            .setTextColor(activeColor);
                    // The overridable sendSmsCode resends the code, and a fresh 60-second
                    // countdown begins.
                    resendSwitcher.setOnClickListener(v -> {
                        sendSmsCode(phone);
                        startResendCountdown();
                    });
                    descriptionView
                            .setText(getString(R.string.sms_description2));
                    break;
                case 12:
                    setResendDisabled(msg);
                    descriptionView.setText(getString(R.string.sms_description));
                    break;
                case 14:
                    resendSwitcher.setEnabled(true);
                    resendSwitcher.setText(getString(msg.arg1));
                    ((TextView) resendSwitcher.getCurrentView())
                            .setTextColor(activeColor);
                    resendSwitcher.setOnClickListener(this::onResendClick);
                    break;
                case 10:
                    // setCurrentText changes the visible text without the fade animations, so the
                    // per-second countdown does not flicker.
                    resendSwitcher.setCurrentText(getString(msg.arg1, msg.arg2));
                    break;
                default:
                    throw new CustomRuntimeException("Unknown msg " + msg.what);
            }

            return true;
        }

        /**
         * Setting callRequested lets the timer's WAIT polling move on to the PHONE state on its
         * next tick.
         */
        private void onResendClick(View v) {
            new RequestCallTask(SmsConfirmActivity.this).requestCall(new String[]{phone});
            callRequested = true;
        }

        /**
         * Greys the label out and removes its click action, so it cannot be tapped during a
         * countdown.
         */
        private void setResendDisabled(Message msg) {
            resendSwitcher.setEnabled(false);
            resendSwitcher.setText(getString(msg.arg1, msg.arg2));
            ((TextView) resendSwitcher.getCurrentView())
                    .setTextColor(hintColor);
            resendSwitcher.setOnClickListener(null);
        }
    }

    /**
     * Makes the centred, hint-coloured text views the switcher alternates between, with the text
     * size read in pixels from a dimension resource.
     */
    static final class ResendTextViewFactory implements ViewSwitcher.ViewFactory {

        private WeakReference<SmsConfirmActivity> activityRef;

        public ResendTextViewFactory(SmsConfirmActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public View makeView() {
            SmsConfirmActivity activity = this.activityRef.get();
            // Returns null once the activity has been collected.
            if (activity == null) {
                return null;
            }
            TextView res = new TextView(activity);
            res.setGravity(Gravity.CENTER);
            res.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.resend_code_size));
            res.setTextColor(activity.hintColor);
            return res;
        }
    }

    /** Adding a phone is skipped: sign-in goes on to the profile set-up. */
    public static void skipPhoneInput(Activity activity) {
        openPrepareUser(activity);
    }

    public static void markAndOpenPrepare(Activity activity) {
        TinyDbWrap.TinyDbHolder.getInstance().getBoolean("uujhfhgrllldjs", true);
        openPrepareUser(activity);
    }

    /**
     * NEW_TASK together with CLEAR_TASK removes the sign-in activities from the task, so back does
     * not return to them.
     */
    public static void openPrepareUser(Activity activity) {
        Intent intent = new Intent(activity,
                PrepareUserActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Dismissing the dialog also clears the code field through its dismiss listener.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (dialog != null) {
            dialog.dismiss();
        }
        AppUtils.hideKeyboard(this, codeInput);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; back always returns to the phone screen of
        // getPhoneActivityClass.
        RegistrationTasks.returnToPhoneScreen(this, getPhoneActivityClass());
        GoogleAnalyticsTracker.sendEvent("Code input", "Back");
    }
}
