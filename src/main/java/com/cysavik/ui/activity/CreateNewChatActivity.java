/*
 * Hosts the screens for creating a chat or adding users to one, chosen by a type extra that
 * start() writes. Type 0 shows the single-chat fragment. Types 1 to 3 show the group fragment with
 * the type, chat id and OpenFrom copied into its arguments. The two nested observers receive the
 * outcome of creating a chat or adding users: on success they set the result the caller sees (320
 * with the new chat id, or 330) and finish. On errors they pass the result type to the base-class
 * handlers and hide the group fragment's progress. A granted camera permission is routed to the
 * group fragment's capture mechanism.
 */
package com.cysavik.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.cysavik.api.ApiResult.BooleanResult;
import com.cysavik.api.exception.ApiException;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.domain_layer.chatter.usecase.create.CreateChatResult;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.fragment.BaseCreateChatFragment;
import com.cysavik.ui.fragment.CreateNewChatFragment;
import com.cysavik.ui.fragment.CreateNewGroupChatFragment;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.CallbackSubscriber;
import com.cysavik.util.CaptureMechanism;
import com.cysavik.util.ProgressObserver;

public class CreateNewChatActivity extends LifecycleActivity {
    /**
     * Key for the integer screen type in both the launch extras and the fragment arguments.
     */
    public static final String KEY_TYPE = "adfadgadgazv";
    private final static String KEY_FROM = "sdfsfdsdfadk89a8duf";
    /**
     * CreateChatObserver writes the new chat's id to its result intent under the same literal.
     */
    private final static String KEY_CHAT_ID = "rtjkdjhsfh";
    private final static String TAG = CreateNewChatFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutInflater().inflate(R.layout.activity_create_new_chat, null));

        final Intent intent = getIntent();
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                Fragment fragment;
                // Defaults to -1 when absent, which matches no case and leaves the screen empty.
                final int type = extras.getInt(KEY_TYPE, -1);
                // Null when the extra is missing, and passed on unchecked.
                final OpenFrom from = (OpenFrom) extras.getSerializable(KEY_FROM);
                switch (type) {
                    case 0:
                        // This branch guards itself; the group branches rely on the same check
                        // inside showChatFragment.
                        if (!isSavedInstanceState()) {
                            fragment = new CreateNewChatFragment();

                            final Bundle arguments = new Bundle();
                            arguments.putInt(KEY_TYPE, type);
                            fragment.setArguments(arguments);

                            getSupportFragmentManager().beginTransaction()
                                                       .replace(R.id.root_layout,
                                                                fragment,
                                                                CreateNewChatFragment.class.getName())
                                                       .addToBackStack(CreateNewChatFragment.class
                                                                               .getName())
                                                       .commit();
                        }
                        break;

                    case 1:
                    case 2:
                        // Types 1 and 2 carry a chat id, or 0 when it is missing. Type 3 always
                        // passes 0.
                        final long p = extras.getLong(KEY_CHAT_ID, 0);

                        showChatFragment(type, p, from);
                        break;

                    case 3:
                        showChatFragment(type, 0, from);
                        break;
                }
            }
        }
    }

    /**
     * The fragment is tagged with its class name, which is how onRequestPermissionsResult finds
     * it. The same name labels the back-stack entry.
     */
    public final void showChatFragment(int type, long chatId, OpenFrom from) {
        if (isSavedInstanceState()) return;

        final CreateNewGroupChatFragment fragment = new CreateNewGroupChatFragment();
        final Bundle                     bundle   = new Bundle();
        bundle.putInt(KEY_TYPE, type);
        bundle.putSerializable(KEY_FROM, from);
        bundle.putLong(KEY_CHAT_ID, chatId);

        fragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction().replace(R.id.root_layout,
                                                               fragment,
                                                               CreateNewGroupChatFragment.class.getName())
                                   .addToBackStack(CreateNewGroupChatFragment.class.getName())
                                   .commit();
    }

    @Override
    public void onBackPressed() {
        // The order matters: the base handler wins, then a registered back listener. Only when
        // neither handles it does the screen log "Back" and close.
        if (handleBackPressed()) {
            return;
        }
        if (mOnBackPressedListener != null) {
            mOnBackPressedListener.doBack();
        } else {
            logBackAndFinish();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCodeFromActivity,
                                           final String[] permissions,
                                           final int[] grantResults
    ) {
        super.onRequestPermissionsResult(101, permissions, grantResults);

        // The camera opens only when every result is granted. For example, one granted and one
        // denied result count 1 of 2, so nothing happens.
        if (requestCodeFromActivity == 91 && grantResults.length > 0) {
            int successGrantedCount = 0;
            for (final int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    successGrantedCount++;
                }
            }

            if (successGrantedCount == grantResults.length) {
                // The tag lookup is cast to the group fragment. Only that fragment is added under
                // this tag here; any other fragment found under it would throw.
                BaseCreateChatFragment fragment =
                        (CreateNewGroupChatFragment) getSupportFragmentManager().findFragmentByTag(
                                CreateNewGroupChatFragment.class
                                        .getName());

                // Without a fragment or header, the granted result is dropped.
                if (fragment != null &&
                        fragment.chatHeader != null) {

                    final CaptureMechanism mechanism = fragment.chatHeader.getCaptureMechanism();

                    if (mechanism != null) {
                        // 103 is the request code the camera result comes back with.
                        mechanism.launchCamera(103);
                    }
                }
            }
        }
    }

    /**
     * Writes the same three keys onCreate reads; chatId has no effect for types 0 and 3. Nothing
     * starts while the caller reports saved state, and the request code is 300.
     */
    public static void start(final BaseAppCompatActivity activity,
                             final int type,
                             final long chatId,
                             final OpenFrom from
    ) {
        if (activity.isSavedInstanceState()) {
            return;
        }

        final Intent intent =
                new Intent(activity, CreateNewChatActivity.class);

        final Bundle bundle = new Bundle();
        bundle.putInt(CreateNewChatActivity.KEY_TYPE, type);
        bundle.putSerializable(CreateNewChatActivity.KEY_FROM, from);
        bundle.putLong(CreateNewChatActivity.KEY_CHAT_ID, chatId);
        intent.putExtras(bundle);

        activity.startActivityForResult(intent, 300);
    }

    /**
     * The analytics event is sent before finish().
     */
    public final void logBackAndFinish(){
        GoogleAnalyticsTracker.sendEvent("Chat create", "Back");
        finish();
    }

    /**
     * Passed on to the group fragment. It travels as a Serializable, which for an enum is its
     * constant name.
     */
    public enum OpenFrom {
        CHAT_LIST,
        CREATE_TWOSOME_CHAT,
        CHAT_OPTIONS,
        AR,
        MOISHE,
        IMAGE,
        VIDEO,
        EDITOR,
        SETTINGS
    }

    /**
     * Holds a strong reference to the activity for as long as the observer itself is referenced.
     */
    public static final class CreateChatObserver extends ProgressObserver{
        final CreateNewChatActivity activity;

        public CreateChatObserver(CreateNewChatActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onNext(Object o) {
            // Any other value type throws ClassCastException here.
            CreateChatResult creationResult = (CreateChatResult) o;
            // Names are joined with ", ", so ["a", "b"] becomes "a, b" in the toast. Creation
            // still goes on as a success.
            if (creationResult.blockedUsers != null && creationResult.blockedUsers.size() > 0) {
                MessageHelper.showToast(activity.getString(R.string.user_who_blocked_you,
                                                                      TextUtils.join(", ", creationResult.blockedUsers)));
            }

            final Intent intent = new Intent();
            intent.putExtra("rtjkdjhsfh", creationResult.chat.getId());
            // Result code 320 with the chat id under the chat-id literal is the success result the
            // launching activity receives.
            activity.setResult(320, intent);
            activity.finish();

            // finish() only schedules the close, so the fragment is still found and its progress
            // hidden.
            final Fragment f =
                    activity.getSupportFragmentManager().findFragmentById(R.id.root_layout);
            if (f != null && f instanceof CreateNewGroupChatFragment) {
                ((CreateNewGroupChatFragment) f).hideProgress();
            }
        }

        @Override
        public final void onError(Throwable t) {
            BooleanResult result = new BooleanResult();
            // The throwable is cast to ApiException, so any other type throws here before reaching
            // the activity.
            result.setException((ApiException) t);

            // Only the result type reaches the activity, not the exception itself.
            activity.onCreateChatError(result.resultType);

            final Fragment f =
                    activity.getSupportFragmentManager().findFragmentById(R.id.root_layout);
            if (f != null && f instanceof CreateNewGroupChatFragment) {
                ((CreateNewGroupChatFragment) f).hideProgress();
            }
        }
    }

    /**
     * Unlike CreateChatObserver, its error path also reports the throwable as a non-fatal.
     */
    public static final class AddUsersSubscriber extends CallbackSubscriber{
        final CreateNewChatActivity activity;

        public AddUsersSubscriber(CreateNewChatActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onError(final Throwable t) {
            final BooleanResult result = new BooleanResult();
            result.setException((ApiException) t);

            activity.onTaskFailed(result.resultType);

            CysavikApp.reportNonFatal(t);

            final Fragment f =
                    activity.getSupportFragmentManager().findFragmentById(R.id.root_layout);
            if (f != null && f instanceof CreateNewGroupChatFragment) {
                ((CreateNewGroupChatFragment) f).hideProgress();
            }
        }

        @Override
        public final void onNext(final Object t) {
            // Once state is saved, a success shows nothing and the screen stays open.
            if (!activity.isSavedInstanceState()) {
                MessageHelper.showStringToastDefault(R.string.add_users_to_chat_ok);
                activity.setResult(330);
                activity.finish();
            }
        }
    }
}
