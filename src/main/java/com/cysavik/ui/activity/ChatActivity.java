/*
 * Hosts a chat screen: it places a ChatFragment in R.id.root_layout, built from the launch intent
 * extras, and routes attachments, stickers, AR objects, audio and media coming from pickers and
 * editors into chatPresenter, which showChatFragment sets to that same fragment. Some send paths
 * return early while chatPresenter is null and others need it set, so a chat fragment must be
 * shown before media arrives. Permission results and activity results are dispatched by numeric
 * code to the chat, options, special-sticker or prediction fragment, each found by its class-name
 * tag. EventBus events, registered in onCreate and unregistered in onDestroy, drive incoming
 * message batches, calls, bot links, user actions and the keep-screen-on flag. Fragment
 * transactions are skipped once state is saved, and several paths finish the activity with a
 * result code for its caller.
 */
package com.cysavik.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import com.fenlelix.imagepicker.ui.GalleryActivity;
import com.cysavik.api.ApiService;
import com.cysavik.api.exception.ApiException;
import com.cysavik.app.CysavikApp;
import com.cysavik.basemvp.Presenter;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.constants.EditorTexts;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.database1.PhotoDao;
import com.cysavik.database2.Chat;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.ChatAudio;
import com.cysavik.database2.GeoPoint;
import com.cysavik.database2.Message;
import com.cysavik.database2.Sticker;
import com.cysavik.database2.StickerPredictionCounter;
import com.cysavik.database2.StickerPredictionCounterDao;
import com.cysavik.database2.User;
import com.cysavik.database2.WallPostDao;
import com.cysavik.enums.WebSocketState;
import com.cysavik.events.Event;
import com.cysavik.exception.SomeChatFragment;
import com.cysavik.model.chat.AudioRecorder;
import com.cysavik.model.chat.ChatAttachmentsPresenter;
import com.cysavik.model.chat.ChatEventListener;
import com.cysavik.model.chat.ChatItemSender;
import com.cysavik.model.chat.ChatRefreshable;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.model.socket.SocketNotificationManager;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.profile.presentation.ui.ProfileChangingActivity;
import com.cysavik.service.CallSoundPlayer;
import com.cysavik.service.MessageSender;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.fragment.chat.ChatFragment;
import com.cysavik.ui.fragment.chat.ChatOptionsFragment;
import com.cysavik.ui.fragment.chat.ChatUsersFragment;
import com.cysavik.ui.view.AudioRecordView;
import com.cysavik.ui.view.chat.attachments.KeyboardSizeListener;
import com.cysavik.ui.view.chat.attachments.stickers.ChatStickersFragment;
import com.cysavik.ui.view.chat.attachments.stickers.mvp.SpecialStickerFragment;
import com.cysavik.ui.view.chat.sticker.StickerPredictionFragment;
import com.cysavik.util.AnalyticsTracker;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppState;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CaptureMechanism;
import com.cysavik.util.CustomRuntimeException;
import com.cysavik.util.SoundNotifier;
import com.cysavik.util.chat.ChatMessages;
import com.cysavik.util.ids.StickerPackCache;
import com.cysavik.util.ids.StickerFrameCache;
import com.cysavik.util.tutor.TutorHandler;
import com.dalromex.CallUtils;
import com.dalromex.consts.Consts;

import dagger.android.AndroidInjection;
import de.greenrobot.event.EventBus;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.List;

import javax.inject.Inject;

public class ChatActivity extends BaseMediaActivity implements Presenter, AudioRecorder.RecordingCallback, ChatStickersFragment.StickerEventListener {
    /**
     * Set in this class only by showChatFragment, to the new ChatFragment; sendSticker and
     * sendMediaFile return when it is null, while onFileReceived, sendArObject,
     * sendArObjectAtPoint and onAudioSaved call it directly and so need it set.
     */
    public ChatItemSender chatPresenter;
    public ChatRefreshable chatInteractor;
    /**
     * Not assigned in this class; showChatDetailFragment passes its current value to
     * ChatOptionsFragment under the same extra key that onCreate reads.
     */
    public long chatId;
    /**
     * When non-null at the end of a sticker send, its server id is paired with the sent sticker in
     * the prediction counter table and the field is cleared, so one pending sticker pairs with
     * exactly one send.
     */
    public Sticker pendingSticker;
    /**
     * The contextual mode started on the chat toolbar by beginChatActionMode; null when no mode
     * was started or starting threw.
     */
    private ActionMode actionMode;
    /**
     * Tracks whether actionMode is live; onBackPressed checks it before its listener and back
     * stack handling, so Back first closes the mode.
     */
    public boolean actionModeActive = false;
    private final String tag = ChatActivity.class.getSimpleName();

    /**
     * The long read from the launch extras; zero means no chat fragment is created. It is also
     * handed to outgoing calls and to the fast-reply sound.
     */
    private long extraChatId;
    /**
     * Taken from the app's appModel in onCreate; setSocketEventListener and getSocketState both
     * tolerate it being null.
     */
    public SocketNotificationManager socketNotificationManager;
    /**
     * The single in-flight prediction request: a new request disposes the previous one, and
     * onDestroy disposes it so its callback cannot add a fragment to a destroyed activity.
     */
    private Disposable predictionDisposable;
    /**
     * Adapter position from the last IndexFlagEvent; the row is redrawn when the request-97
     * storage permission is granted, and -1 skips the redraw.
     */
    private int pendingPosition;
    /**
     * Filled by AndroidInjection.inject at the start of onCreate.
     */
    @Inject
    public MessageSender chatSyncService;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, as dagger-android requires, so injected fields are
        // set before the base activity's setup.
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(getLayoutInflater().inflate(R.layout.activity_chat, null));
        // The manager is fetched here, after the content view exists, and is reused by the socket
        // helpers below.
        socketNotificationManager = CysavikApp.getInstance().appModel;

        // Gives the shared sticker frame cache this screen's display metrics for sizing frames.
        StickerFrameCache.getInstance().setScreenMetrics(getResources().getDisplayMetrics());

        // A chat fragment the fragment manager restored after recreation is kept; a new one is
        // created only when none exists and the extras carry a non-zero id under the key.
        if (getChatFragment() == null) {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle arguments = intent.getExtras();
                if (arguments != null) {
                    extraChatId = arguments.getLong("rtjkdjhsfh", 0);
                    if (extraChatId != 0) {
                        // onTop is false here, so the first chat is committed without the open
                        // transition used for request 1111.
                        showChatFragment(arguments, false);
                    }
                }
            }
        }
        // mScreenResolution is filled after the fragment transaction is committed, from the device
        // dimensions.
        mScreenResolution = getDeviceDimensions();

        // The isRegistered check avoids registering twice, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Decoded sticker frames are evicted whenever the screen stops being visible, and again in
        // onDestroy, releasing their bitmap memory.
        StickerFrameCache.getInstance().bitmapCache.evictAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        StickerFrameCache.getInstance().bitmapCache.evictAll();

        // Mirrors the registration in onCreate so no event reaches a destroyed activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (predictionDisposable != null && !predictionDisposable.isDisposed()) {
            predictionDisposable.dispose();
        }
    }

    /**
     * Called after the user returns from system settings; it checks again whether the request
     * code's permissions are now held and resumes the action that asked for them. Code 104 resumes
     * the special sticker without a check, 84 needs storage read, 85 needs
     * ChatAttachmentsPresenter.storagePermissions, and 83 or any other code does nothing.
     * checkPermissions returns the permissions still missing, so a non-empty array stops the
     * resume.
     */
    @Override
    public void onReturnFromSettingsAfterRequestPermissions(int requestCode) {
        ChatFragment chatFragment = getChatFragment();
        switch (requestCode) {
            case 104:
                SpecialStickerFragment sticker = getSpecialStickerFragment();
                if (sticker != null) {
                    sticker.onPermissionsGranted();
                }
                break;
            case 84:
                if (chatFragment != null) {
                    boolean hasMissingPermissions = checkPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}).length != 0;
                    if (hasMissingPermissions) {
                        return;
                    }
                    chatFragment.onAttachmentsSelected();
                }
                break;
            case 85:
                if (chatFragment != null) {
                    boolean hasMissingPermissions = checkPermissions(ChatAttachmentsPresenter.storagePermissions).length != 0;
                    if (hasMissingPermissions) {
                        return;
                    }
                    chatFragment.onStickerSelected();
                }
                break;
            case 83:
                break;
        }
    }

    // Dispatches the permission results by request code
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(101, permissions, grantResults);
        switch (requestCode) {
            case 100:
                // An empty result array, which Android delivers when the request was interrupted,
                // is treated as no answer and nothing runs.
                if (grantResults.length > 0) {
                    boolean granted = true;
                    for (int res : grantResults) {
                        // Any single denial cancels the follow-up action.
                        if (res == PackageManager.PERMISSION_DENIED) {
                            granted = false;
                        }
                    }
                    if (granted) {
                        ChatFragment chatFragment = getChatFragment();
                        if (chatFragment != null) {
                            // Rebinding every row lets items that needed this permission draw
                            // their content.
                            chatFragment.messagesAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 102:
                if (grantResults.length > 0) {
                    boolean granted = true;
                    for (int res : grantResults) {
                        if (res == PackageManager.PERMISSION_DENIED) {
                            granted = false;
                        }
                    }
                    if (granted) {
                        ChatFragment chatFragment = getChatFragment();
                        if (chatFragment != null) {
                            // The attachment controller resumes the panel that waited on this
                            // permission.
                            chatFragment.attachmentController.onPermissionsGranted();
                        }
                    }
                }
                break;
            case 92:
                if (grantResults.length > 0) {
                    // Codes 92, 96, 93, 104 and 95 count grants instead of looking for a denial;
                    // the action runs only when the count equals the array length, e.g. two
                    // permissions with one granted gives 1 against 2 and nothing runs.
                    int countOfGranted = 0;
                    for (int res : grantResults) {
                        if (res == PackageManager.PERMISSION_GRANTED) {
                            countOfGranted++;
                        }
                    }
                    // The camera is launched only when every requested permission was granted.
                    if (countOfGranted == grantResults.length) {
                        ChatOptionsFragment fragment = (ChatOptionsFragment) getSupportFragmentManager().findFragmentByTag(ChatOptionsFragment.class.getName());
                        if (fragment != null && fragment.chatHeader != null) {
                            CaptureMechanism mechanism = fragment.chatHeader.getCaptureMechanism();
                            if (mechanism != null) {
                                // The camera is reached through the options fragment's header, and
                                // each link in that chain may be null, in which case nothing
                                // opens.
                                mechanism.launchCamera(103);
                            }
                        }
                    }
                }
                break;
            case 96:
                if (grantResults.length > 0) {
                    int countOfGranted = 0;
                    for (int res : grantResults) {
                        if (res == PackageManager.PERMISSION_GRANTED) {
                            countOfGranted++;
                        }
                    }
                    if (countOfGranted == grantResults.length) {
                        ChatOptionsFragment fragment = (ChatOptionsFragment) getSupportFragmentManager().findFragmentByTag(ChatOptionsFragment.class.getName());
                        if (fragment != null) {
                            fragment.openCamera();
                        }
                    }
                }
                break;
            case 93:
                if (grantResults.length > 0) {
                    int countOfGranted = 0;
                    for (int res : grantResults) {
                        if (res == PackageManager.PERMISSION_GRANTED) {
                            countOfGranted++;
                        }
                    }
                    // Only a full grant sends the shared external content through the chat
                    // fragment.
                    if (countOfGranted == grantResults.length) {
                        ChatFragment chatFragment = getChatFragment();
                        if (chatFragment != null) {
                            chatFragment.sendExternalContent();
                        }
                    } else {
                        // On any refusal the external content waiting in the app object is
                        // discarded.
                        CysavikApp.getInstance().externalContent = null;
                    }
                }
                break;
            case 104: {
                if (grantResults.length > 0) {
                    int countOfGranted = 0;
                    // An index loop pairs each granted result with its permission name:
                    // RECORD_AUDIO is reported as Microphone, anything else as File Access.
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            countOfGranted++;
                            GoogleAnalyticsTracker.sendEvent(
                                    "System permissions",
                                    permissions[i].equals("android.permission.RECORD_AUDIO") ? "Microphone" : "File Access",
                                    grantResults[i] == PackageManager.PERMISSION_GRANTED ? "Yes" : "No");
                        }
                    }
                    if (countOfGranted == grantResults.length) {
                        // Both the special sticker and the prediction screen may be waiting on
                        // this permission, so each one found is resumed.
                        SpecialStickerFragment sticker = getSpecialStickerFragment();
                        if (sticker != null) {
                            sticker.onPermissionsGranted();
                        }
                        StickerPredictionFragment predictionFragment = getPredictionFragment();
                        if (predictionFragment != null) {
                            predictionFragment.onPermissionsGranted();
                        }

                    } else {
                        // On any refusal each of these screens that is open is popped from its
                        // fragment manager's back stack instead of waiting on a permission it
                        // lacks.
                        SpecialStickerFragment sticker = getSpecialStickerFragment();
                        if (sticker != null) {
                            sticker.getFragmentManager().popBackStack();
                        }
                        StickerPredictionFragment predictionFragment = getPredictionFragment();
                        if (predictionFragment != null) {
                            predictionFragment.getFragmentManager().popBackStack();
                        }
                    }
                }
                break;
            }
            case 94:
                // Code 94 is passed to the base activity with its own request code.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 98:
                break;

            case 95:
                if (grantResults.length > 0) {
                    int countOfGranted = 0;
                    for (int res : grantResults) {
                        if (res == PackageManager.PERMISSION_GRANTED) {
                            countOfGranted++;
                        }
                    }
                    if (countOfGranted == grantResults.length) {
                        ChatFragment fragment = getChatFragment();
                        // A message held back until permission was given is sent now; without one,
                        // the grant has no effect here.
                        if (fragment != null && fragment.pendingMessage != null) {
                            fragment.sendMessageToServer(fragment.pendingMessage);
                        }
                    }
                }
                break;
            case 97:
                if (grantResults.length > 0) {
                    boolean granted = true;
                    for (int res : grantResults) {
                        if (res == PackageManager.PERMISSION_DENIED) {
                            granted = false;
                        }
                    }
                    // The -1 check skips the redraw when no row position was recorded.
                    if (granted && pendingPosition != -1) {
                        ChatFragment fragment = getChatFragment();
                        if (fragment != null) {
                            fragment.messagesAdapter.notifyItemChangedSafely(pendingPosition);
                        }
                    }
                }
                break;
            case 83:
                break;
            case 84:
                // Codes 84 and 85 look only at the first result; a grant without a chat fragment
                // sends no analytics event and breaks out.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ChatFragment fragment = getChatFragment();
                    if (fragment != null) {
                        fragment.onAttachmentsSelected();
                        GoogleAnalyticsTracker.sendEvent("System permissions", "Photo gallery", "Yes");
                    }
                    break;
                }
                GoogleAnalyticsTracker.sendEvent("System permissions", "Photo gallery", "No");
                break;
            case 85:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ChatFragment fragment = getChatFragment();
                    if (fragment != null) {
                        fragment.onStickerSelected();
                        GoogleAnalyticsTracker.sendEvent("System permissions", "Microphone", "Yes");
                    }
                    break;
                }
                GoogleAnalyticsTracker.sendEvent("System permissions", "Microphone", "No");
                break;
        }
        // The tutorial's popup flag is cleared after every result, including codes not listed
        // above.
        if (TutorHandler.getInstance().isTutorial) {
            TutorHandler.getInstance().setPermissionPopupOpened(false);
        }
    }

    /**
     * Dispatches first on resultCode, then on requestCode; every resultCode branch returns, so the
     * requestCode switch runs only for result codes not listed there. For example, editor result
     * 202 arriving on request 100 is sent as a file and never forwarded to the fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ChatFragment fragment = getChatFragment();
        switch (resultCode) {
            case 202:
                // The attachment selection is restored before sending, so the panel state is back
                // even if the send is refused.
                if (fragment != null) {
                    fragment.restoreAttachmentSelection();
                }
                // Result 202 expects data carrying "type" and "path" extras; a type other than the
                // three listed sends nothing.
                String fileType = data.getStringExtra("type");
                String loadedFilePath = data.getStringExtra("path");
                switch (fileType) {
                    case "loaded_image":
                        onFileReceived(new File(loadedFilePath), "Editor");
                        break;
                    case "loaded_video":
                    case "video_ar":
                        File originalFile = new File(loadedFilePath);
                        // The duration is divided by 1000 before sending, e.g. 12500 becomes 12.5.
                        double durationMs = AppUtils.getVideoDuration(loadedFilePath);
                        sendMediaFile(
                                originalFile
                                , "Editor"
                                , durationMs / 1000.
                                , fileType);
                        break;
                }
                return;
            case 228:
                // Result 228 is passed on to this activity's caller unchanged before closing.
                setResult(resultCode);
                finish();
                return;
            case 330:
                Fragment chatFragment =
                        getSupportFragmentManager()
                                .findFragmentByTag(ChatFragment.class.getName());
                if (chatFragment != null) {
                    ((ChatFragment) chatFragment).returnedFromOptions = true;
                }
                return;
            case 340:
                // Result 340 pops the back stack through the base activity's popBackStack(false).
                popBackStack(false);
                return;
            case 4321:
                if (fragment != null) {
                    fragment.restoreAttachmentSelection();
                }
                // An AR result with a geo point extra is sent at that point; without one the
                // object is sent plain.
                if (data.hasExtra("iorewpjpoerjtiojffig90i30u4t8re")) {
                    sendArObjectAtPoint(
                            data.getParcelableExtra("sdfsdouoisiuon23"),
                            data.getParcelableExtra("iorewpjpoerjtiojffig90i30u4t8re")
                    );
                } else {
                    sendArObject(
                            data.getParcelableExtra("sdfsdouoisiuon23")
                    );
                }

                return;
        }
        switch (requestCode) {
            // Codes 100, 101, 1010 and 1011 are forwarded unchanged to the chat fragment; 100 is
            // the code showGallery starts the gallery with.
            case 100:
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
                return;
            case 101:
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
                return;
            case 1010:
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
                return;
            case 1011:
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
                return;
            case 1111:
                // Request 1111 rebuilds the chat from the intent extras only when no chat fragment
                // exists, this time with the open transition.
                if (fragment == null) {
                    Intent intent = getIntent();
                    if (intent != null) {
                        Bundle arguments = intent.getExtras();
                        if (arguments != null) {
                            extraChatId = arguments.getLong("rtjkdjhsfh", 0);
                            if (extraChatId != 0) {
                                showChatFragment(arguments, true);
                            }
                        }
                    }
                }
                return;
            case 1112:
                // Result 3542 is handed to the caller together with its data and the screen
                // closes; any other result just restores the attachment selection.
                if (resultCode == 3542) {
                    setResult(3542, data);
                    finish();
                } else {
                    if (fragment != null) {
                        fragment.restoreAttachmentSelection();
                    }
                }
                return;
        }
    }


    /**
     * Back handling runs in a fixed order: the base activity's handler, an open action mode, the
     * installed back listener, then a back stack pop. ensureSingleChatFragment runs before the
     * pop, and when it finds duplicate chat fragments it has already finished the activity and
     * returns false, so no pop happens.
     */
    @Override
    public void onBackPressed() {
        if (handleBackPressed()) {
            return;
        }
        if (actionModeActive) {
            finishActionMode();
            return;
        }
        if (this.mOnBackPressedListener != null) {
            mOnBackPressedListener.doBack();
            return;
        }
        if (ensureSingleChatFragment()) {
            popBackStack();
        }
    }

    /**
     * Installs the listener on the shared socket manager, replacing any previous one; passing null
     * clears it. Nothing happens when the manager was not obtained.
     */
    public final void setSocketEventListener(ChatEventListener listener) {
        new StringBuilder().append("regsocketevent registerSocketEventListener ").append(listener != null).append(" mSocketNotificationManager != null = ").append(socketNotificationManager != null);

        if (socketNotificationManager != null) {
            socketNotificationManager.listener = listener;
        }
    }

    /**
     * Sends a typing notification for the given id and type through the socket manager and returns
     * the state it reports; without a manager it reports DISCONNECT and nothing is sent.
     */
    public final WebSocketState getSocketState(long id, String type, boolean isGroup) {
        if (socketNotificationManager != null) {
            return socketNotificationManager.sendTypingMessage(id, type, isGroup);
        } else
            return WebSocketState.DISCONNECT;
    }

    /**
     * A new intent is not shown in this instance: the activity finishes with result 320 and hands
     * the intent back to its caller.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setResult(320, intent);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The launch intent is stored so onRestoreInstanceState can put it back.
        outState.putBoolean("sdfsfadsf", true);
        if (getIntent() != null) {
            new StringBuilder().append("save ").append(getIntent().toString());
            outState.putParcelable("intent", getIntent());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // setIntent restores the saved intent, so later reads of the extras, such as request 1111
        // rebuilding the chat, see the original arguments.
        Intent intent = savedInstanceState.getParcelable("intent");
        if (intent != null) {
            new StringBuilder().append("restore ").append(getIntent().toString());
            setIntent(intent);
        }
    }

    /**
     * Sends a plain sticker: no text and no audio.
     */
    public final void sendSticker(Sticker sticker, boolean emulated) {
        sendSticker(sticker, null, null, emulated);
    }

    /**
     * Records the send for the pack cache, refreshes the recent stickers in the chat's sticker
     * panel, then sends through chatPresenter; text takes precedence over audio, which takes
     * precedence over a plain sticker.
     */
    public final void sendSticker(Sticker sticker, String text, ChatAudio audio, boolean emulated) {
        // A null sticker is reported as non-fatal and nothing else changes.
        if (sticker == null) {
            CysavikApp.reportNonFatal(new RuntimeException("ChatActivity sendSticker null"));
            return;
        }
        // Usage and the recent entry are updated before the chatPresenter check, so they change
        // even when no chat can send.
        StickerPackCache.CacheManager.getInstance().recordStickerSend(sticker.getName());
        ChatFragment fragment = (ChatFragment)
                getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName());
        if (fragment != null) {
            // The stickers fragment is used directly whenever the chat fragment exists, so it must
            // be set on the attachment controller by then.
            ChatStickersFragment stickersFragment = fragment.attachmentController.stickersFragment;
            stickersFragment.insertRecentEntry();
            stickersFragment.notifyPackFragment();
        }

        if (chatPresenter == null) return;

        if (TutorHandler.getInstance().isTutorial) {
            TutorHandler handler = TutorHandler.getInstance();
            // During the tutorial the handler records whether this send was emulated.
            handler.predictionStickerSent = emulated;
            new StringBuilder("mPredictionSticker = ").append(handler.predictionStickerSent);
        }

        if (text != null) {
            chatPresenter.sendStickerWithText(sticker, text);
        } else if (audio != null) {
            chatPresenter.sendStickerWithAudio(sticker, audio);
        } else {
            chatPresenter.sendSticker(sticker);
        }

        if (pendingSticker != null) {
            // The pending id is read before the field is cleared, because the lambda runs later on
            // the common pool.
            Long candidateId = pendingSticker.getServer_id();
            CysavikApp.getInstance().executeOnCommonPool(() -> {
                saveStickerPredictionCounter(sticker, candidateId, "ChatActivity");
            });
            pendingSticker = null;
        }
    }

    /**
     * Called only from sendSticker on the common pool, since it reads the database and may call
     * the server. The row for the pair (pending sticker id, sent sticker's server id) is looked
     * up: a missing pair is inserted with count 1, and when the stored count is above zero the
     * server's changePrediction is called, with ApiException ignored, before the row is updated.
     */
    private static void saveStickerPredictionCounter(Sticker sticker, Long stickerId, String activityName) {
        Long candidateId = sticker.getServer_id();
        StickerPredictionCounter stickerPredictionCounter = CacheDatabase2.getCallbacks().getStickerPredictionCounterDao().queryBuilder().where(
                StickerPredictionCounterDao.Properties.Sticker_id.eq(stickerId),
                StickerPredictionCounterDao.Properties.Prediction_candidate_id.eq(candidateId)
        ).limit(1).unique();
        if (stickerPredictionCounter != null) {
            int count = stickerPredictionCounter.getCount();
            if (count > 0) {
                try {
                    ApiService.getInstance().changePrediction(stickerId, candidateId);
                } catch (ApiException e) {
                }
            }
            stickerPredictionCounter.setCount(count);
            CacheDatabase2.getCallbacks().getStickerPredictionCounterDao().update(stickerPredictionCounter);
        } else {
            CacheDatabase2.getCallbacks().getStickerPredictionCounterDao().insert(
                    new StickerPredictionCounter(null, stickerId, candidateId, 1)
            );
        }
    }

    /**
     * The single route from this screen to the presenter for media; a null duration is passed on
     * as is.
     */
    private void sendMediaFile(@NonNull File file, String appSource, Double secDuration, String appType) {
        if (chatPresenter == null) return;
        chatPresenter.sendFileWithLocation(file, appSource, secDuration, appType);
    }

    @Override
    public final void onMediaReceived(Uri uri, String app, Double duration) {
        File loadedFile = new File(uri.toString());
        if (!loadedFile.exists()) {
            MessageHelper.showStringToastDefault(R.string.file_not_found);
            return;
        }
        sendVideo(loadedFile, duration, app, false);
    }

    /**
     * When no duration is given, or it is zero, it is read from the file's metadata. Missing
     * metadata is reported and the file is still sent with a null duration, while a value that
     * cannot be parsed shows a decoding error and sends nothing. A known duration is then checked
     * against the limit below.
     */
    public final void sendVideo(@NonNull File loadedFile, @Nullable Double duration, @NonNull String app,
                                boolean isForEditor) {
        if (duration == null || duration == 0) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            try {
                retriever.setDataSource(loadedFile.getPath());
            } catch (Exception e) {
                MessageHelper.showStringToastDefault(R.string.video_decoding_error);
                // release runs on the failure path and again after reading, so the native
                // retriever is freed on every path that used it.
                try { retriever.release(); } catch (java.io.IOException ignored) { }
                return;
            }

            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            try { retriever.release(); } catch (java.io.IOException ignored) { }
            if (TextUtils.isEmpty(durationStr)) {
                CysavikApp.reportNonFatal(new CustomRuntimeException("obtained duration is null"));
                sendMediaFile(loadedFile, app, null, "loaded_video");
                return;
            } else {
                try {
                    duration = (double) AppUtils.parseMillisToSeconds(durationStr);
                } catch (NumberFormatException nfe) {
                    CysavikApp.reportNonFatal(nfe);
                    MessageHelper.showStringToastDefault(R.string.video_decoding_error);
                    return;
                }
            }
        }

        // A video longer than 300 s is refused, as the gallery refuses it.
        if (duration > 300) {
            MessageHelper.showStringToastDefault(R.string.duration_exceeded_video);
        } else {
            // Exactly 300 s still passes the check, while 300.5 is refused.
            sendMediaFile(loadedFile, app, duration, "loaded_video");
        }
    }

    @Override
    public final void onFileReceived(File file, String appSource) {
        // Requires chatPresenter; it is set once a chat fragment has been shown.
        chatPresenter.sendFile(file, appSource);
    }

    public final void sendArObject(ChatARObject object) {
        chatPresenter.sendArObject(object);
    }

    public final void sendArObjectAtPoint(ChatARObject object, GeoPoint geoPoint) {
        chatPresenter.sendArObjectAtLocation(object, geoPoint);
    }


    /**
     * Starts the chat fragment's contextual mode from its toolbar with the fragment's callback. A
     * thrown exception is reported and leaves no mode, and actionModeActive reflects whether a
     * mode object was actually returned, since startActionMode can return null.
     */
    public final void beginChatActionMode() {
        ChatFragment fragment = (ChatFragment)
                getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName());

        if (fragment != null) {
            ActionMode.Callback cb = fragment.actionModeCallback;
            try {
                actionMode = fragment.toolbar.startActionMode(cb);
            } catch (Exception e) {
                CysavikApp.reportNonFatal(e);
                actionMode = null;
            }
            actionModeActive = actionMode != null;
        }
    }

    /**
     * True only while a chat fragment exists and its attachment popup is shown; the toolbar is
     * hidden in landscape when this holds.
     */
    public final boolean isChatFragmentCollapsed() {
        if (getChatFragment() == null) {
            return false;
        }
        return getChatFragment().isAttachmentPopupShown();
    }

    public final void finishActionMode() {
        // The flag is cleared only when a mode exists; with no mode nothing changes.
        if (actionMode != null) {
            actionMode.finish();
            actionModeActive = false;
        }
    }

    public final void invalidateActionMode() {
        // Refreshes the mode's menu only while the mode is live.
        if (actionMode != null && actionModeActive) {
            actionMode.invalidate();
        }
    }

    /**
     * Opens the options screen in place of the chat in root_layout, with a back stack entry so
     * Back returns to the chat. It is skipped after state is saved, where a commit would throw,
     * and while an options fragment is already present, so repeated taps open one copy.
     */
    public final void showChatDetailFragment(boolean isChatEmpty, boolean isSuggestion) {
        if (isSavedInstanceState()) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(ChatOptionsFragment.class.getName()) != null) {
            return;
        }

        ChatOptionsFragment fragment = new ChatOptionsFragment();

        Bundle extras = new Bundle();
        // The current chatId and the two flags are passed under the keys ChatOptionsFragment
        // reads.
        extras.putLong("rtjkdjhsfh", chatId);
        extras.putBoolean("sdfkdjfajosdfjoj", isChatEmpty);
        extras.putBoolean("asderh4tuyko9dw3rfsdg8po", isSuggestion);
        fragment.setArguments(extras);

        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.root_layout, fragment, ChatOptionsFragment.class.getName());
        fragmentTransaction.addToBackStack(ChatOptionsFragment.class.getName());
        fragmentTransaction.commit();
    }

    /**
     * Acts as the settings tap: when the chat fragment is present and the back stack holds exactly
     * one entry, it hides attachments and the keyboard, opens the options screen and returns true;
     * otherwise it returns false and the menu is not shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        new StringBuilder()
                .append("Settings clicked! ")
                .append(menu.size());
        if ((getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName()) != null) &&
                (getSupportFragmentManager().getBackStackEntryCount() == 1)) {
            ChatFragment currentFragment = getChatFragment();
            if (currentFragment != null) {
                currentFragment.hideAttachments();
                hideKeyboard();
                showChatDetailFragment(currentFragment.hasNoTextMessages(), currentFragment.chat.isSuggestion());
            }
            return true;
        }
        return false;
    }

    /**
     * Every chat transaction in this class uses the class name as its tag, so this finds the one
     * chat fragment, or null.
     */
    public final ChatFragment getChatFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName());
        return fragment != null ? (ChatFragment) fragment : null;
    }

    @Nullable
    private SpecialStickerFragment getSpecialStickerFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SpecialStickerFragment.class.getName());
        return fragment != null ? (SpecialStickerFragment) fragment : null;
    }

    @Nullable
    private StickerPredictionFragment getPredictionFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(StickerPredictionFragment.class.getName());
        return fragment != null ? (StickerPredictionFragment) fragment : null;
    }

    /**
     * Same as the five-argument form with skipSync false.
     */
    public final void sendMessage(@NonNull Message message, boolean no_audio, @Nullable String from, boolean throughDialog) {
        sendMessage(message, no_audio, from, throughDialog, false);
    }


    /**
     * Starts the chat service for the message's chat, hands the message to the send service with
     * code 1023 (resendMessage uses 1025), then records the analytics.
     */
    public final void sendMessage(@NonNull Message message, boolean no_audio, @Nullable String from, boolean throughDialog, boolean skipSync) {
        startChatService(message.getChat());
        ChatMessages.startSendService(message, 1023);
        handleSentMessage(message, no_audio, from, throughDialog, skipSync);
    }

    /**
     * Only analytics are done here; the message is not sent. For a suggestion chat the first
     * message fires one Suggestions event, and a per-chat TinyDb flag keyed by the chat id
     * prevents repeats.
     */
    public final void handleSentMessage(@NonNull Message message, boolean no_audio, @Nullable String from, boolean throughDialog, boolean skipSync) {
        GoogleAnalyticsTracker.sendMessageEvent(message, from, no_audio, skipSync);
        AnalyticsTracker.trackSentMessage(message, no_audio, throughDialog);
        ChatFragment fragment = getChatFragment();
        if (fragment != null && fragment.chat.isSuggestion()) {
            if (!TinyDbWrap.TinyDbHolder.getInstance().getBoolean("Send message to user" + fragment.chatId, false)) {
                TinyDbWrap.TinyDbHolder.getInstance().putBoolean("Send message to user" + fragment.chatId, true);
                GoogleAnalyticsTracker.sendEvent("Suggestions", "Send message to user", message.getType());
            }
        }
    }

    /**
     * Builds an intent for CallSoundPlayer carrying start type 10232 and the chat id, and hands it
     * to the app's handleIntent instead of starting the service directly.
     */
    public static void startChatService(long chatId) {
        SoundNotifier contentUpdater = CysavikApp.getInstance().getContentUpdater();
        Intent serviceIntent = new Intent(contentUpdater.context, CallSoundPlayer.class);
        serviceIntent.putExtra("start_type", 10232);
        serviceIntent.putExtra("chat_id", chatId);
        CysavikApp.getInstance().handleIntent(serviceIntent);
    }

    /**
     * A null message is reported as non-fatal; otherwise the send service is started with code
     * 1025.
     */
    public static void resendMessage(Message message) {
        if (message == null) {
            CysavikApp.reportNonFatal(new CustomRuntimeException("msg==null in tryToResend"));
            return;
        }
        ChatMessages.startSendService(message, 1025);
    }

    // Closes the screen when more than one ChatFragment is attached
    private boolean ensureSingleChatFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // A missing manager or fragment list counts as a single chat, so Back still pops.
        if (fm == null) {
            return true;
        }
        List<Fragment> list = fm.getFragments();
        if (list == null) {
            return true;
        }
        int chatFragCount = 0;
        for (Fragment frag : list) {
            if (frag instanceof ChatFragment) {
                chatFragCount++;
            }
        }

        // E.g. two ChatFragments attached: the back stack is cleared, the activity finishes, and
        // false is returned so the caller does not pop as well.
        if (chatFragCount > 1) {
            clearBackStack();
            finish();
            CysavikApp.reportNonFatal(new SomeChatFragment("some ChatFragment in FragmentManager (white screen)"));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Shows the chat users list in place of the chat, with a back stack entry; skipped after state
     * is saved.
     */
    public final void showSecondaryChatFragment() {
        if (isSavedInstanceState()) {
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(ChatUsersFragment.class.getName())
                .replace(R.id.root_layout, new ChatUsersFragment(), ChatUsersFragment.class.getName())
                .commit();
    }

    /**
     * Tries the store app's market scheme first, and falls back to the web store page when no app
     * handles it or starting it throws.
     */
    @Override
    public void redirectToPlayMarketApp() {
        final String appPackageName = getPackageName();
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        if (AppUtils.canHandleIntent(this, marketIntent)) {
            try {
                startActivity(marketIntent);
            } catch (ActivityNotFoundException exception) {
                redirectToPlayMarketBrowser();
                CysavikApp.reportNonFatal(exception);
            }
        } else {
            redirectToPlayMarketBrowser();
        }
    }

    /**
     * Opens the web store page only when some app can handle it; if starting it throws, nothing
     * else happens.
     */
    @Override
    public void redirectToPlayMarketBrowser() {
        String appPackageName = getPackageName();
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
        if (AppUtils.canHandleIntent(this, marketIntent)) {
            try {
                startActivity(marketIntent);
            } catch (Exception e) {
                String textToShow = getString(R.string.no_appropriate_apps);
            }
        }


    }

    /**
     * Skipped after state is saved. Any chat fragment already tagged is removed in its own
     * transaction before the new one is built, and the new fragment replaces root_layout with a
     * back stack entry; onTop only decides whether the open transition is shown.
     */
    private void showChatFragment(Bundle extras, boolean onTop) {
        if (isSavedInstanceState()) {
            return;
        }
        Fragment frag = getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName());
        if (frag != null) {
            new StringBuilder(" already exist fuuuck ").append(((ChatFragment) frag).chatId);
            getSupportFragmentManager().beginTransaction().remove(frag).commit();
        }

        ensureSingleChatFragment();
        ChatFragment fragment = new ChatFragment();
        // the open chat sends what the attachments and pickers hand this screen
        chatPresenter = fragment;
        fragment.setArguments(extras);

        if (onTop) {
            getSupportFragmentManager().beginTransaction()
                    .addToBackStack(ChatFragment.class.getName())
                    .replace(R.id.root_layout, fragment, ChatFragment.class.getName())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .addToBackStack(ChatFragment.class.getName())
                    .replace(R.id.root_layout, fragment, ChatFragment.class.getName())
                    .commit();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = getResources().getConfiguration().orientation;
        if (getChatFragment() == null) {
            return;
        }
    }

    /**
     * The batch goes to the open chat fragment when its message's chat equals the id returned by
     * getStartTime. Otherwise the base activity handles it, unless the media preview is open, in
     * which case the batch is dropped here.
     */
    @Override
    public void onEventMainThread(Event.MessagesBatchEvent incomingMessages) {

        boolean previewActivityOpen = AppState.isActivityOpen(MediaPreviewActivity.class);
        Message message = incomingMessages.message;
        ChatFragment fragment = getChatFragment();
        boolean done = false;
        if (fragment != null) {
            if (message.getChat().equals(CysavikApp.getInstance().getStartTime())) {
                done = true;
                new StringBuilder().append("IncomingMessages incomingMessages.isNeedScrollList() ").append(incomingMessages.flagTwo);
                fragment.onIncomingMessages(incomingMessages.messages, message, incomingMessages.flagTwo, incomingMessages.flagOne, previewActivityOpen);
            }
        }
        if (done) {
            return;
        }

        if (previewActivityOpen) {
            return;
        }
        super.onEventMainThread(incomingMessages);
    }

    /**
     * A null user shows a generic error and is reported; otherwise an audio call is started with
     * the user and extraChatId.
     */
    public void onEventMainThread(Event.OptionalUserEvent startConference) {
        User user = startConference.user;
        if (user == null) {
            MessageHelper.showSomethingWrong();
            CysavikApp.reportNonFatal(new IllegalStateException("user == null"));
            return;
        }

        CallUtils.outgoingCall(user, ChatActivity.this, Consts.ConferenceType.CONFERENCE_TYPE_AUDIO, extraChatId);
    }

    /**
     * Asks for storage write with code 97 when the event's flag is set, or when more than 60 s
     * passed since the last stored ask; e.g. a last ask 30 s ago with the flag false does nothing.
     * The time is stored before asking, so the next ask within 60 s needs the flag.
     */
    public void onEvent(Event.IndexFlagEvent event) {
        pendingPosition = event.index;
        boolean userDecision = event.flag;
        if (userDecision || System.currentTimeMillis() - TinyDbWrap.TinyDbHolder.getInstance().getLong("assdofnpoqsnc4", 0L) > 60 * 1000) {
            TinyDbWrap.TinyDbHolder.getInstance().putLong("assdofnpoqsnc4", System.currentTimeMillis());
            checkAndRequestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 97);
        }
    }

    /**
     * Opens profile editing from the chat fragment, then counts matching wall-post rows for the
     * current user and sends that count, with a label derived from it, in an analytics event.
     */
    public void onEvent(Event.ChatUpdatedEvent event) {
        ProfileChangingActivity.start(getChatFragment());
        long completeness = CacheDatabase2.getCallbacks().getWallPostDao().queryBuilder().where(
                WallPostDao.Properties.Owner_rel_id.eq(CurrentUser.getCurrentUserId()),
                PhotoDao.Properties.Is_deleted.eq(false)
        ).orderAsc(PhotoDao.Properties.Position).count();
        GoogleAnalyticsTracker.sendEvent(
                "Personal profile incentives",
                "Incentive clicked",
                EditorTexts.ImageEditorTexts.ActionLabels.imageActionLabel(completeness),
                completeness
        );
    }


    /**
     * Acts on the kind of bot message tapped; "personal_profile", "video_editor" and "city_tour"
     * finish the screen with result 380, 350 or 370 for the caller. Every kind, including unknown
     * ones, is reported by the event at the end.
     */
    public void onEvent(Event.TwoStringEvent notification) {
        switch (notification.first) {
            case "invite_screen":
                AppUtils.openInvite(this, null);
                break;
            case "stickers_groups":
                StoreActivity.start(this, 3);
                break;
            case "personal_profile":
                setResult(380);
                finish();
                GoogleAnalyticsTracker.sendEvent("Assistant bot chat", "Profile bot message clicked", notification.second);
                break;
            case "video_editor":
                setResult(350);
                finish();
                break;
            case "store":
                String appPackageName = getPackageName();
                try {
                    AppUtils.isAlwaysAllowed();
                    Uri uri = Uri.parse("http://app-site.example/");
                    Intent browser = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(browser);
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                break;
            case "city_tour":
                setResult(370);
                finish();
                break;
            case "profile":
            default:
                break;
        }
        GoogleAnalyticsTracker.sendEvent("Assistant bot chat", "Bot message clicked", notification.first);
    }


    /**
     * Index 0 pops the back stack and opens or creates a two-person chat with the user; index 1
     * follows the user unless the cached record is already followed; index 2 opens the user's
     * profile. After any index, the toolbar is hidden again in landscape while the attachment
     * popup is shown.
     */
    public void onEvent(Event.UserIndexEvent event) {
        User user = event.user;
        if (event.index == 0) {
            getSupportFragmentManager().popBackStack();
            if (user == null) {
                // onEvent runs on the posting thread, so the toast is posted to the main handler.
                CysavikApp.getInstance().mainHandler.post(() -> MessageHelper.showSomethingWrong());
                CysavikApp.reportNonFatal(new RuntimeException("user == null"));
            } else {
                openOrCreateTwosomeChat(user.getId());
            }
        }
        if (event.index == 1 && user != null) {
            User data = CacheDatabase2.getCallbacks().getUserDao().load(user.getId());
            if (data != null && data.isFollowed()) {
                MessageHelper.showStringToast(R.string.user_followed, 1);
                return;
            }
            // Of the three callbacks below, only showUserFollowedToast does anything.
            FollowedUserRepository.addChannelContact(
                    ChatActivity::showUserFollowedToast,
                    ChatActivity::ignoreFollowSuccess,
                    user,
                    ChatActivity::ignoreFollowFailure);
        }
        if (event.index == 2) {
            openUserProfileFromChat(user, true, false);
        }
        if (isChatFragmentCollapsed() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getChatFragment().toolbar.setVisibility(View.GONE);
        }
    }
    /**
     * Does nothing; passed as a follow callback.
     */
    private static void ignoreFollowSuccess() {

    }

    /**
     * Does nothing; passed as a follow callback.
     */
    private static void ignoreFollowFailure() {

    }

    private static void showUserFollowedToast() {
        MessageHelper.showStringToast(R.string.user_followed, 1);
    }

    @Override
    public void onResume() {
        // Media playback resumes before super.onResume when the preview activity is open.
        boolean previewActivityOpen = AppState.isActivityOpen(MediaPreviewActivity.class);
        if (previewActivityOpen) {
            MediaPlayerHelper.resume(this);
        }
        super.onResume();
        // The user socket is connected on every resume.
        CysavikApp.getInstance().appModel.connectUserSocket();
        ChatFragment fragment = getChatFragment();
        if (fragment != null && getChatFragment().toolbar != null) {
            int orientation = getResources().getConfiguration().orientation;
            // The toolbar is hidden in landscape while the attachment popup is shown and visible
            // in every other case.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE && fragment.isAttachmentPopupShown()) {
                fragment.toolbar.setVisibility(View.GONE);
            } else {
                fragment.toolbar.setVisibility(View.VISIBLE);
            }
        }

    }

    public final void showGallery() {
        Intent intent = new Intent(this, GalleryActivity.class);
        // Request 100 is forwarded to the chat fragment by onActivityResult.
        startActivityForResult(intent, 100);
    }


    @Override
    public final void onStickerTextEvent(Event.StickerTextEvent stickerSelected) {
        // Events with enabled set are ignored.
        if (stickerSelected.enabled) {
            return;
        }
        Sticker sticker = stickerSelected.sticker;
        String label;
        String category;
        // A tutor chat is reported as a bot message; any other chat gets a label describing the
        // sticker.
        Chat currentChat = getCurrentChat();
        if (currentChat != null && currentChat.isTutorChat()) {
            category = "Message to bot sent";
            label = "Sticker sent";
        } else {
            label = GoogleAnalyticsTracker.describeSticker(stickerSelected, sticker, true);
            category = "Sticker sent";
        }
        GoogleAnalyticsTracker.sendEvent("Chat room", category, label);

        new StringBuilder("TutorHandler.getInstance().isTutorial()").append(TutorHandler.getInstance().isTutorial);

        boolean skipSendingSmiley = false;
        if (TutorHandler.getInstance().isTutorial) {
            long currentTime = System.currentTimeMillis();
            // During the tutorial the handler may take over the reply; the sticker is then stored
            // as its comment under the next local id and not sent.
            skipSendingSmiley = TutorHandler.getInstance().onUserResponse(currentTime, "sticker", null);
            if (skipSendingSmiley) {
                TutorHandler.getInstance().setCommentSticker(
                        sticker,
                        ChatMessages.nextLocalId(),
                        null,
                        null
                );
            }
        }
        if (!skipSendingSmiley) {
            sendSticker(sticker, false);
        }
    }

    /**
     * Adds the special sticker screen over the chat, without replacing it, carrying the typed text
     * and the event's sticker, coordinates, side and flag. Only one can be open at a time, and
     * nothing opens without a chat fragment.
     */
    @Override
    public final void onPrivateStickerEvent(Event.PrivateStickerEvent e) {
        FragmentManager fm = getSupportFragmentManager();
        ChatFragment fragment = getChatFragment();
        if (fm.findFragmentByTag(SpecialStickerFragment.class.getName()) == null && fragment != null) {
            int orientation = getResources().getConfiguration().orientation;
            new StringBuilder()
                    .append("setOrientation ")
                    .append(orientation);
            Bundle inputBundle = new Bundle();
            inputBundle.putString("text", fragment.messageInput.getText().toString());

            inputBundle.putParcelable("key_sticker", e.getSticker());
            inputBundle.putInt("key_xcoord", e.getX());
            inputBundle.putInt("key_ycoord", e.getY());
            inputBundle.putInt("key_side", e.getIndex());
            inputBundle.putBoolean("key_from_sticker_search", e.isFlipped());
            Fragment specialSticker = SpecialStickerFragment
                    .instantiate(this, SpecialStickerFragment.class.getName());
            specialSticker.setArguments(inputBundle);

            fm.beginTransaction()
                    .setCustomAnimations(R.anim.fade_in_short, R.anim.fade_out_short)
                    .add(R.id.root_layout, specialSticker, SpecialStickerFragment.class.getName())
                    .addToBackStack(SpecialStickerFragment.class.getName())
                    .commit();

            fragment.setInputBarVisible(true);
        }
    }

    /**
     * Fetches prediction data on the IO scheduler, then adds the prediction screen over the chat
     * with the typed text and the event's coordinates and side. Any earlier request is disposed
     * first, so only the latest can open a screen.
     */
    public final void onPredictionRequested(Event.StickerEvent e) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(StickerPredictionFragment.class.getName()) == null) {
            int orientation = getResources().getConfiguration().orientation;
            new StringBuilder()
                    .append("setOrientation ")
                    .append(orientation);
            ApiService.getInstance();
            if (predictionDisposable != null && !predictionDisposable.isDisposed()) {
                predictionDisposable.dispose();
            }
            predictionDisposable = ApiService.subscribeOnIo(ApiService.getInstance().getPredictionDataAsync(e.getSticker()), data -> {
                // Checked again in the callback, because a prediction screen may have opened while
                // the request was running.
                if (fm.findFragmentByTag(StickerPredictionFragment.class.getName()) != null) {
                    return;
                }
                ChatFragment fragment = getChatFragment();
                Bundle inputBundle = new Bundle();
                if (fragment != null) {
                    inputBundle.putString("text", fragment.messageInput.getText().toString());
                    if (fragment.needsTutorCheck) {
                        boolean tutorial = TutorHandler.getInstance().isTutorial;
                    }
                }
                inputBundle.putParcelable("key_prediction_data", data);
                inputBundle.putInt("key_xcoord", e.getX());
                inputBundle.putInt("key_ycoord", e.getY());
                inputBundle.putInt("key_side", e.getIndex());
                Fragment predictionSecond = StickerPredictionFragment.instantiate(this, StickerPredictionFragment.class.getName());
                predictionSecond.setArguments(inputBundle);
                FragmentTransaction fragTransaction = fm.beginTransaction();
                // The fade animations are applied only on devices with at least 4 processors.
                if (CysavikApp.processorCount >= 4) {
                    fragTransaction.setCustomAnimations(R.anim.fade_in_short, R.anim.fade_out_short);
                }
                fragTransaction.add(R.id.root_layout, predictionSecond, StickerPredictionFragment.class.getName())
                        .addToBackStack(StickerPredictionFragment.class.getName())
                        .commit();
                CysavikApp.getInstance().getContentUpdater().playFastReplySound(extraChatId);
            }, ChatActivity::handlePredictionError);
        }
    }

    /**
     * Any prediction failure shows a network error.
     */
    private static void handlePredictionError(Throwable e) throws Exception {
        MessageHelper.showNetworkError();
    }

    public void onEventMainThread(Event.KeepScreenOn event) {
        // Set while an event asks for it and cleared only by KeepScreenOff.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onEventMainThread(Event.KeepScreenOff event) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Switches the adapter out of outgoing mode; during the tutorial it moves past PREDICTION_2 to
     * the next screen, while any other screen restarts as it is.
     */
    public final void advanceTutorial() {
        ChatFragment fragment = getChatFragment();
        if (fragment != null) {
            fragment.setAdapterOutgoing(false);
            if (TutorHandler.getInstance().isTutorial) {
                TutorHandler.Screen screen = TutorHandler.getInstance().currentScreen;
                if (screen == TutorHandler.Screen.PREDICTION_2) {
                    TutorHandler.getInstance().currentScreen = screen.next();
                }
                TutorHandler.getInstance().start();
            }
        }
    }

    @Override
    public final void onAudioSaved(ChatAudio audio) {
        // An audio clip saved after the activity is gone is dropped.
        if (AppUtils.isActivityGone(this)) {
            return;
        }
        chatPresenter.sendAudio(audio);
    }

    @Override
    public final void onRecordingStart() {
    }

    @Override
    public final void onRecordingResult(int resultCode) {
        // Shows the error for the recorder's result code.
        AudioRecordView.showRecordError(resultCode);
    }

    /**
     * Does nothing unless the chat fragment and its attachment controller both exist.
     */
    public final void setAttachmentCallback(KeyboardSizeListener callback) {
        ChatFragment fragment = getChatFragment();
        if (fragment != null) {
            if (fragment.attachmentController != null) {
                fragment.attachmentController.keyboardSizeListener = callback;
            }
        }
    }

    /**
     * The same lookup as getSpecialStickerFragment, exposed publicly.
     */
    @Nullable
    public final SpecialStickerFragment getAttachmentsFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SpecialStickerFragment.class.getName());
        return fragment != null ? (SpecialStickerFragment) fragment : null;
    }

    @Override
    public final void detach() {
        // Hides the attachments and shows the bot message stats on the chat fragment, if one
        // exists.
        ChatFragment fragment = getChatFragment();
        new StringBuilder().append("chatFragment ").append(fragment != null);
        if (fragment != null) {
            fragment.hideAttachments();
            fragment.showBotMessageStats();
        }
    }

    @Override
    public final void onFirstMediaLoaded(String error) {
    }

    /**
     * The in-panel gallery's folder button: the full-screen gallery opens.
     */
    @Override
    public final void onCancelled() {
        showGallery();
    }

    public final void hideChatInput() {
        // Hides the chat fragment's input bar when one exists.
        if (getChatFragment() != null) {
            getChatFragment().setInputBarVisible(false);
        }
    }

    public final void stopAudioSession() {
        // Pauses media through MediaPlayerHelper for this activity.
        MediaPlayerHelper.pause(this);
    }

    public static void noOp() {
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Prefers the chat fragment's own chat; without a fragment it falls back to the id returned by
     * getStartTime, where -1 and 0 both mean no chat.
     */
    @Nullable
    public final Chat getCurrentChat() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName());
        if (fragment != null) {
            return ((ChatFragment) fragment).getCurrentChat();
        }
        long chatId = CysavikApp.getInstance().getStartTime();
        if (chatId == -1 || chatId == 0) {
            return null;
        }
        return Chat.getChatNullExceptionWithUsers(chatId);
    }

}
