package com.cysavik.ui.fragment.chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cysavik.api.ApiResult;
import com.cysavik.api.ApiService;
import com.cysavik.api.response.PagedResponse;
import com.cysavik.api.storage.MediaStorage;
import com.cysavik.app.CysavikApp;
import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.cnsn.R;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.database2.ARMediaAttach;
import com.cysavik.database2.Chat;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.ChatAudio;
import com.cysavik.database2.ChatImage;
import com.cysavik.database2.ChatVideo;
import com.cysavik.database2.GeoPoint;
import com.cysavik.database2.Message;
import com.cysavik.database2.Sticker;
import com.cysavik.database2.User;
import com.cysavik.enums.FileType;
import com.cysavik.enums.WebSocketState;
import com.cysavik.events.Event;
import com.cysavik.model.chat.ChatAttachmentsPresenter;
import com.cysavik.model.chat.ChatEventListener;
import com.cysavik.model.chat.ChatItemSender;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.model.chat.messages.MessageLoader;
import com.cysavik.service.download.DownloadClient;
import com.cysavik.service.download.tasks.MessageDownloadTask;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.adapter.chat.ChatMessageAdapter;
import com.cysavik.ui.adapter.chat.ExpiringMessageAdapter;
import com.cysavik.ui.adapter.chat.WallpaperAdapter;
import com.cysavik.ui.helper.ChatActionModeCallback;
import com.cysavik.ui.helper.ChatSelectionListener;
import com.cysavik.ui.view.EditChatHeader;
import com.cysavik.ui.view.LivetypingErrorBarController;
import com.cysavik.ui.view.chat.DispatchKeyLinearLayout;
import com.cysavik.ui.view.chat.HackedEditText;
import com.cysavik.ui.view.chat.StickerSearchLayout;
import com.cysavik.ui.view.chat.SuggestionDialog;
import com.cysavik.ui.view.chat.attachments.KeyboardHeightProvider;
import com.cysavik.ui.view.chat.attachments.stickersearch.StickerSearchPresenter;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ExternalContent;
import com.cysavik.util.tutor.TutorHandler;
import com.cysavik.util.ProgressObserver;
import com.cysavik.util.chat.ChatImageLoader;
import com.cysavik.util.chat.ChatMessages;
import com.cysavik.util.selection.ActionModeListener;
import com.cysavik.util.video.VideoUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import dagger.android.support.AndroidSupportInjection;
import de.greenrobot.event.EventBus;

/**
 * The chat room: the message list of one chat with its input bar and attachment buttons. The
 * chat id comes from the arguments; messages come from the local cache first and then from the
 * server, page by page on pull-to-refresh. A sent message is added to the list under a local id
 * and replaced by the server's copy when it comes back. Helper classes in this package
 * (UserMessagePostSuccessRunnable, MessagePostSuccessRunnable, CapturedVideoCheckCallback,
 * AttachClickListener, MessageInputActionListener, MessagesScrollListener,
 * MessageUserClickListener and the runnables) do the single steps.
 */
public class ChatFragment extends Fragment implements MessageLoader.MessageListener, KeyboardHeightProvider,
        StickerSearchPresenter.SearchView, ChatItemSender, ChatEventListener {
    public static final String TAG = "ChatFragment";

    /**
     * Keeps the fragment weakly for a page load that may outlive it.
     */
    public static final class FragmentHolder {
        public WeakReference<ChatFragment> fragmentRef;
    }

    @Inject
    public DownloadClient downloadClient;
    @Inject
    public ChatImageLoader chatImageLoader;
    public NamedThreadPoolExecutor executor;

    public ChatActivity chatActivity;
    public long chatId;
    public Chat chat;
    public ChatMessageAdapter messagesAdapter;
    public RecyclerView messagesList;
    public SwipeRefreshLayout swipeRefresh;
    public ChatAttachmentsPresenter attachmentController;
    public ChatActionModeCallback actionModeCallback;
    public final ActionModeListener selection = new ActionModeListener();
    public final FragmentHolder fragmentHolder = new FragmentHolder();
    public final MessageLoader messageLoader = new MessageLoader();

    public Toolbar toolbar;
    public EditChatHeader chatOptionsHeader;
    public HackedEditText messageInput;
    public View attachButton;
    public View galleryButton;
    public View cameraButton;
    public View stickerButton;
    public View micButton;
    public View fastReplyButton;
    public View sendButton;
    public View attachIndicator;
    public View hintView;
    public View footerContainer;
    public View followBanner;
    public View inputBar;
    public DispatchKeyLinearLayout bottomPanel;
    public StickerSearchLayout stickerSearchView;
    public PopupWindow activePopup;
    public RecyclerView liveMessagesList;
    public ExpiringMessageAdapter liveMessagesAdapter;
    public LivetypingErrorBarController livetypingErrorBar;
    public SuggestionDialog suggestionDialog;

    public Uri photoUri;
    public Uri videoUri;
    public Message pendingMessage;

    public boolean needsTutorCheck;
    public boolean returnedFromOptions;
    public boolean wallpaperChanged;
    public boolean hasMediaSelected;
    public boolean deleteMediaContent;
    public boolean isReadOnly;
    public boolean isTutorial;
    public boolean chatFlag;
    public boolean stickerSearchVisible;
    public boolean panelOpened;
    public boolean inputReturned;

    public final java.util.Set<WeakReference<ChatSelectionListener>> selectionListeners = new java.util.HashSet<>();
    public long lastScrollTime;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final Runnable blinkRunnable = this::blinkAttachButton;
    public final Map<Long, User> usersById = new HashMap<>();
    public int galleryIndex;
    public int pageCount;

    @Override
    public void onAttach(Context context) {
        AndroidSupportInjection.inject(this);
        super.onAttach(context);
        chatActivity = (ChatActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            chatId = arguments.getLong("rtjkdjhsfh", 0);
        }
        // the chat screen's options and editor work on the chat shown here
        chatActivity.chatId = chatId;
        chat = Chat.getChat(chatId);
        if (chat != null) {
            isTutorial = chat.isTutorChat();
            isReadOnly = chat.isYouLeft();
            for (User user : chat.getNotNullUserListThrowNonFatalCrash()) {
                usersById.put(user.getId(), user);
            }
        }
        messageLoader.listener = new WeakReference<>(this);
        fragmentHolder.fragmentRef = new WeakReference<>(this);
        // the sender's MessageTimeEvent turns a sent row into the server's copy
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_chat, container, false);
        toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        messagesList = (RecyclerView) root.findViewById(R.id.messages_list);
        swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh);
        messageInput = (HackedEditText) root.findViewById(R.id.message_input);
        attachButton = root.findViewById(R.id.attach_button);
        galleryButton = root.findViewById(R.id.gallery);
        cameraButton = root.findViewById(R.id.camera);
        stickerButton = root.findViewById(R.id.snap);
        micButton = root.findViewById(R.id.mic);
        fastReplyButton = root.findViewById(R.id.fast_reply);
        sendButton = root.findViewById(R.id.send_button);
        attachIndicator = root.findViewById(R.id.attach_indicator);
        hintView = root.findViewById(R.id.hint_view);
        footerContainer = root.findViewById(R.id.footer_for_emoticons);
        followBanner = root.findViewById(R.id.follow_banner);
        inputBar = root.findViewById(R.id.input_bar);
        bottomPanel = (DispatchKeyLinearLayout) root.findViewById(R.id.bottom_panel);
        stickerSearchView = (StickerSearchLayout) root.findViewById(R.id.sticker_search_view);
        liveMessagesList = (RecyclerView) root.findViewById(R.id.live_messages_list);
        livetypingErrorBar = new LivetypingErrorBarController((TextView) root.findViewById(R.id.livetyping_error_bar), this);

        if (chat != null) {
            toolbar.setTitle(chat.getName());
        }
        // a tap on the title bar opens the chat's options as the menu key does (the room has no action bar to ask through)
        toolbar.setOnClickListener(v -> chatActivity.onPrepareOptionsMenu(toolbar.getMenu()));
        // the chat's wallpaper: a preset ("def" and its index in WallpaperAdapter) or a picture's file
        String wallpaper = chat != null ? chat.getWallpaperUri() : null;
        if (wallpaper != null) root.setBackground(wallpaper.startsWith("def") ? getResources().getDrawable(WallpaperAdapter.backgrounds[Integer.parseInt(wallpaper.substring(3))])
                : android.graphics.drawable.Drawable.createFromPath(Uri.parse(wallpaper).getPath()));

        messagesAdapter = new ChatMessageAdapter(getActivity(), messageLoader.getMessageList(), selection, false);
        messagesAdapter.listener = new MessageUserClickListener(this);
        messagesAdapter.userStatus = false;
        // the sticker rows' views, told when the list scrolls (MessagesScrollListener)
        messagesAdapter.weakListeners = selectionListeners;
        // a row's media (a voice note, a video) is fetched by the download client, its progress shown in the row
        messagesAdapter.messageSource = message -> downloadClient.addTask(
                new MessageDownloadTask(message, createMessageProgressObserver(this, message), false));
        selection.setAdapter(messagesAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setStackFromEnd(true);
        messagesList.setLayoutManager(layoutManager);
        messagesList.setAdapter(messagesAdapter);
        // the other members' live typing, each row gone 5 s after its last change
        liveMessagesAdapter = new ExpiringMessageAdapter(getActivity());
        liveMessagesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        liveMessagesList.setAdapter(liveMessagesAdapter);
        messagesList.addOnScrollListener(new MessagesScrollListener(this));
        messagesList.setOnTouchListener(new ChatTouchListener(this));
        swipeRefresh.setOnRefreshListener(new ChatFragmentRefreshListener(this));

        messageInput.setOnEditorActionListener(new MessageInputActionListener(this));
        messageInput.setOnFocusChangeListener(new KeyboardFocusListener(this));
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                sendLiveTyping(s.toString());
                // Send while there is text, the fast reply while there is none (a closed panel left the one its input called for)
                attachmentController.toggleInputBar(!isInputEmpty());
            }
        });
        followBanner.setOnClickListener(v -> followOtherUser());
        // the banner offers to follow the other member of a one-to-one chat whom I don't follow yet
        User other = chat != null && !chat.isGroup() && !isTutorial ? chat.getOtherUserThrowNonFatalCrash() : null;
        followBanner.setVisibility(other != null && !other.isFollowed() ? View.VISIBLE : View.GONE);
        sendButton.setOnClickListener(v -> {
            String text = messageInput.getText().toString();
            if (sendInputText(text)) {
                messageInput.setText(null);
            } else {
                MessageHelper.showStringToastDefault(R.string.enter_your_message);
            }
        });

        attachmentController = new ChatAttachmentsPresenter(this);
        attachmentController.initAttachments();
        attachButton.setOnClickListener(new AttachClickListener(this));
        actionModeCallback = new ChatActionModeCallback(selection, this);

        if (downloadClient != null) {
            downloadClient.subscribe(Message.class, new MessageProgressSubscriberFactory(this));
            downloadClient.subscribe(Sticker.class, new StickerProgressSubscriberFactory(this));
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            String draft = arguments.getString("zcvzwrthsfg");
            if (!TextUtils.isEmpty(draft)) {
                messageInput.setText(draft);
            }
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pageCount = 1;
        messageLoader.loadMessages(chatId, 1, false, false);
        messagesAdapter.notifyDataSetChanged();
        scrollToBottomIfNeeded(true);
        Bundle arguments = getArguments();
        // Messages chosen for forwarding are sent once the list is up; content shared from
        // another app once its files may be read (request 93).
        if (arguments != null && arguments.getBoolean("xcbwaahjjtgfd", false)) {
            if (CysavikApp.getInstance().externalContent == null) {
                uiHandler.post(new ForwardMessagesRunnable(this));
            } else if (CysavikApp.getInstance().externalContent.files.isEmpty()
                    || chatActivity.checkAndRequestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 93)) {
                uiHandler.post(this::sendExternalContent);
            }
        }
        // a chat a suggested user started asks first whether to show his messages
        if (chat != null && chat.isSuggestion()) {
            view.post(this::showSuggestionDialog);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CysavikApp.getInstance().currentChat = chat;
        // the open chat: its new messages come to this list (ChatActivity) and are not counted unread
        CysavikApp.getInstance().pendingInfo = new Pair<>(hashCode(), chatId);
        if (chat != null) {
            MessageLoader.markChatUnread(chat);
        }
        ChatAttachmentsPresenter.onChatResume();
        // the room follows the chat's socket: live typing both ways
        chatActivity.setSocketEventListener(this);
        CysavikApp.getInstance().appModel.openChatSocket(chatId);
        // Settings → Tutorial asked to start: "start" from the first screen, "start-menu" asks
        // first whether to go on from the stored screen (USER_CAME_BACK_1, answered to returnScreen)
        TutorHandler tutor = TutorHandler.getInstance();
        String startMode = TinyDbWrap.getTutorStartMode();
        if (isTutorial && !startMode.isEmpty()) {
            TinyDbWrap.setTutorStartMode("");
            String stored = TinyDbWrap.getTutorScreen();
            tutor.returnScreen = stored.isEmpty() || stored.equals("finish") ? TutorHandler.Screen.WELCOME_0 : TutorHandler.Screen.valueOf(stored);
            tutor.currentScreen = startMode.equals("start") ? TutorHandler.Screen.WELCOME_0 : TutorHandler.Screen.USER_CAME_BACK_1;
        }
        // started again after a pause (a permission popup), see TutorHandler.stop
        if (isTutorial && tutor.currentScreen != null) {
            tutor.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ChatAttachmentsPresenter.onChatPause();
        if (isTutorial) {
            TutorHandler.getInstance().stop();
        }
        chatActivity.setSocketEventListener(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        uiHandler.removeCallbacksAndMessages(null);
        dismissAttachmentPopups();
        messagesList.clearOnScrollListeners();
        selection.setAdapter(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ChatAttachmentsPresenter.onChatDestroy();
        if (CysavikApp.getInstance().currentChat == chat) {
            CysavikApp.getInstance().currentChat = null;
        }
        Pair<Integer, Long> shown = CysavikApp.getInstance().pendingInfo;
        if (shown != null && shown.first == hashCode()) {
            CysavikApp.getInstance().pendingInfo = null;
        }
        EventBus.getDefault().unregister(this);
        messageLoader.clear();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != android.app.Activity.RESULT_OK) return;
        // The camera app wrote to the uri the attachments presenter kept; its last segment is the
        // file's name in the folder the presenter picked.
        if (requestCode == 1010 && photoUri != null) {
            sendFile(new File(MediaStorage.getImageDir(), photoUri.getLastPathSegment()), "Camera");
        } else if (requestCode == 1011 && videoUri != null && chatActivity != null) {
            // checked first; CapturedVideoCheckCallback opens the trim screen (request 2) or shows the error
            File video = new File(MediaStorage.VIDEO_DIR, videoUri.getLastPathSegment());
            CysavikApp.queueVideoPlayback(Uri.parse(video.getPath()), new CapturedVideoCheckCallback(this));
        } else if (requestCode == 2 && data != null && chatActivity != null) {
            // the trim screen's outcome: 256 with the trimmed file, 512 a failed verification
            int trimResult = data.getIntExtra("RESULT_CODE_TRIMMING_ACTIVITY", 4);
            if (trimResult == 512) {
                MessageHelper.showStringToastDefault(R.string.verification_failed_video);
            } else if (trimResult == 256 && data.getParcelableExtra("URI_DESTINATION") instanceof Uri) {
                Uri trimmed = data.getParcelableExtra("URI_DESTINATION");
                // the transcoder sends the part between the trim bounds
                CysavikApp.cacheFileDimensions(new File(trimmed.getPath()), data.getLongExtra("START_TIME", 0), data.getLongExtra("END_TIME", 0));
                chatActivity.sendVideo(new File(trimmed.getPath()), data.getDoubleExtra("DURATION", 0), "Camera", false);
            }
        } else if (requestCode == 100 && data != null) {
            // the full-screen gallery's picks (at most ten), one every 100 ms: videos with their
            // duration, pictures from its pictures tab as pictures
            ArrayList<Uri> picked = data.getParcelableArrayListExtra("f987a9fds7987sdf9a87df8");
            if (picked != null && !picked.isEmpty()) {
                galleryIndex = 0;
                if (data.getBooleanExtra("is_video", true)) {
                    uiHandler.post(new GalleryUploadWithDurationRunnable(this, picked, (Double) data.getSerializableExtra("DURATION")));
                } else {
                    uiHandler.post(new GalleryUploadRunnable(this, picked));
                }
            }
        }
    }

    // --- chat ------------------------------------------------------------------------------

    public Chat getCurrentChat() {
        return chat;
    }

    public void setChat(Chat chat) {
        this.chat = chat;
        if (chat != null) {
            chatId = chat.getId();
            if (toolbar != null) {
                toolbar.setTitle(chat.getName());
            }
        }
    }

    public boolean isGroupChat() {
        return chat != null && chat.isGroup();
    }

    public void finishChatActivity() {
        if (chatActivity != null) {
            chatActivity.finish();
        }
    }

    public boolean hasNoTextMessages() {
        for (Message message : messageLoader.getMessageList().items) {
            if ("text".equals(message.getType())) {
                return false;
            }
        }
        return true;
    }

    public void updateUser(User user, boolean isUserUpdated) {
        usersById.put(user.getId(), user);
        if (messagesAdapter != null) {
            messagesAdapter.notifyDataSetChanged();
        }
    }

    public void onUserStatusChanged(User user, boolean isOnline) {
        if (messagesAdapter == null) {
            return;
        }
        android.support.v4.util.LongSparseArray<Boolean> statuses = new android.support.v4.util.LongSparseArray<>();
        statuses.put(user.getId(), isOnline);
        messagesAdapter.setUserStatuses(statuses, true);
        messagesAdapter.notifyDataSetChanged();
    }

    // --- messages --------------------------------------------------------------------------

    @Override
    public void onMessagesLoaded(int count) {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        if (messagesAdapter != null) {
            messagesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadError(ApiResult<PagedResponse<Message>> result) {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        MessageHelper.showNoConnectionError();
    }

    /**
     * Page 1 is the newest page from the cache; higher pages prepend older messages.
     */
    public void loadMessagesPage(long chatId, int page) {
        int loaded = messageLoader.loadMessages(chatId, page <= 1 ? 1 : 0, false, false);
        if (loaded > 0 && swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        if (messagesAdapter != null) {
            messagesAdapter.notifyDataSetChanged();
        }
    }

    public void addMessageToAdapter(Message message, long localId) {
        ChatMessages.prepareNewMessage(message, localId, chatId);
        messagesAdapter.addMessage(message, messagesAdapter.messages.size(), true);
    }

    public void replaceMessage(Message serverMessage, @Nullable Message target, int position) {
        updateMessageInAdapter(this, serverMessage, target, position);
    }

    /**
     * Takes the message out of the list (its rows are refreshed by the caller).
     */
    public void resendMessage(Message message) {
        messageLoader.getMessageList().items.remove(message);
    }

    /**
     * The pending id is the contact the forward picker was opened for (MainActivity keeps its
     * target user id): that user's card is sent to this chat.
     */
    public void resendPendingMessage(long userId) {
        new UserMessageRunnable(this, userId).run();
    }

    public void resetForwardState() {
        CysavikApp.getInstance().pendingId = -1L;
    }

    public void sendMessageToServer(Message message) {
        pendingMessage = null;
        chatActivity.sendMessage(message, isTutorial, null, isGroupChat());
    }

    /**
     * Sends the text as a text message. Blank text is not sent and gives false.
     */
    public boolean sendInputText(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        Message message = new Message();
        message.setType("text");
        message.setText(text.trim());
        new MessagePostRunnable(this, message, ChatMessages.nextLocalId()).run();
        return true;
    }

    @Override
    public void sendText(String text) {
        sendInputText(text);
    }

    /**
     * Shows a recorded voice clip in the list and sends it.
     */
    @Override
    public void sendAudio(ChatAudio audio) {
        new ChatAudioPostRunnable(this, audio, ChatMessages.nextLocalId()).run();
    }

    /**
     * Sends a picked picture (the gallery's pictures tab).
     */
    public void sendMediaFromUri(Uri uri, String from) {
        sendFile(new File(uri.getPath()), from);
    }

    public void sendMediaFromUriWithDuration(Uri uri, String from, @Nullable Double duration) {
        if (chatActivity != null) {
            chatActivity.onMediaReceived(uri, from, duration);
        }
    }

    /**
     * Sends a media message (image or video). With a fragment the message is shown in its list
     * first; without one (ARShareInteractor) the caller prepares the message and starts its send.
     */
    public static void sendMediaMessage(@Nullable ChatFragment fragment, Message message, String path, long localId,
                                        @Nullable String caption, @Nullable ChatVideo video) {
        message.setLocal_path(path);
        if (video != null) {
            message.setVideo(video);
        }
        if (caption != null) {
            message.setText(caption);
        }
        if (fragment != null && fragment.messagesAdapter != null) {
            fragment.addMessageToAdapter(message, localId);
            fragment.chatActivity.sendMessage(message, fragment.isTutorial, "Gallery", fragment.isGroupChat());
        } else if (fragment != null) {
            ChatMessages.startSendService(message, 1023);
        }
    }

    public void onIncomingMessages(List<Message> messages, Message message, boolean needScroll, boolean playSound,
                                   boolean previewOpen) {
        if (messagesAdapter == null) {
            return;
        }
        if (messages != null) {
            for (Message incoming : messages) {
                messagesAdapter.insertMessageSorted(incoming);
            }
        } else if (message != null) {
            messagesAdapter.insertMessageSorted(message);
        }
        messagesAdapter.notifyDataSetChanged();
        if (needScroll && !previewOpen) {
            messagesList.post(new ScrollToLastRunnable(this));
        }
        // read while the user has the room open
        if (chat != null && isResumed()) {
            MessageLoader.markChatUnread(chat);
        }
    }

    /**
     * A sent message came back from the server (MessageSender): its local row, found by the local
     * id, takes the server's copy.
     */
    public void onEventMainThread(Event.MessageTimeEvent event) {
        Message sent = event.message;
        if ("loaded_image".equals(sent.getType())) {
            new ImagePostSuccessRunnable(this, event.time, sent).run();
        } else if ("user".equals(sent.getType())) {
            new UserMessagePostSuccessRunnable(this, sent, event.time).run();
        } else {
            new MessagePostSuccessRunnable(this, sent, event.time).run();
        }
    }

    /**
     * A picture's download asked from its bubble (ImageMessageHolder, an AR message's next picture
     * from ArMessageViewHolder) or from the viewer: the chat's image loader brings it, stores an AR
     * picture's file on its attachment and keeps a copy when media are saved (ChatImageLoader).
     */
    public void onEventMainThread(Event.MessageUpdatedEvent event) {
        Message message = event.message;
        ChatImage image = message.getImageForDownload();
        if (image == null) {
            return;
        }
        chatImageLoader.loadImage(new ChatImageLoader.ChatImageRequest() {
            @Override
            public Long getId() {
                return message.getInternalId();
            }

            @Override
            public ChatImage getChatImage() {
                return image;
            }

            @Override
            public String getImageUri(ChatImage chatImage) {
                return chatImage.getUrl();
            }

            @Nullable
            @Override
            public ARMediaAttach getMediaAttach() {
                return null;
            }

            @Override
            public String getFilePath(String imageUri) {
                return imageUri;
            }

            @Nullable
            @Override
            public Message getMessage() {
                return message;
            }

            @Override
            public boolean shouldSaveToDb() {
                return true;
            }

            @Override
            public void release() {
                message.setDownloading(false);
                messagesAdapter.notifyDataSetChanged();
                MessageHelper.showToast(getString(R.string.error_download));
            }
        });
    }

    /** A picture brought by the chat's image loader: its bubble is drawn again with it. */
    public void onEventMainThread(Event.OnImageLoadResult event) {
        if (event.variant == Event.OnImageLoadResult.Variant.OnLoadingComplete && messagesAdapter != null) {
            messagesAdapter.notifyDataSetChanged();
        }
    }

    /** A tap on a picture bubble (ImageMessageHolder) opens the viewer on it. */
    public void onEventMainThread(Event.MessageViewEvent event) {
        AppUtils.openMediaPreviewById(chatActivity, chatId, event.id, null, isReadOnly);
    }

    /**
     * A tap on a video bubble (VideoViewHolder, DownloadableMediaViewHolder): a video on the device
     * opens the viewer; another is downloaded first, its progress in its row, then opened.
     */
    public void onEventMainThread(Event.MessageEvent event) {
        Message message = event.message;
        if (message.isMediaDownloaded()) {
            AppUtils.openMediaPreviewForMessage(chatActivity, message, isReadOnly);
            return;
        }
        ProgressObserver progress = createMessageProgressObserver(this, message);
        downloadClient.addTask(new MessageDownloadTask(message, new ProgressObserver() {
            @Override
            public void onNext(Object o) {
                progress.onNext(o);
            }

            @Override
            public void onError(Throwable e) {
                progress.onError(e);
            }

            @Override
            public void onComplete() {
                progress.onComplete();
                uiHandler.post(() -> AppUtils.openMediaPreviewForMessage(chatActivity, message, isReadOnly));
            }
        }, false));
    }

    public void updateSuggestionBar() {
        if (chat != null && chat.isSuggestion() && hintView != null) {
            hintView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a sticker, with its comment or its voice clip if given, in the list and sends it.
     */
    public void sendSticker(Sticker sticker, @Nullable String text, @Nullable ChatAudio audio) {
        Message message = new Message();
        message.setType(text != null ? "text_sticker" : audio != null ? "audio_sticker" : "sticker");
        message.setSticker(sticker);
        message.setText(text);
        message.setAudio(audio);
        new MessagePostRunnable(this, message, ChatMessages.nextLocalId()).run();
    }

    @Override
    public void sendSticker(Sticker sticker) {
        sendSticker(sticker, null, null);
    }

    @Override
    public void sendStickerWithText(Sticker sticker, String caption) {
        sendSticker(sticker, caption, null);
    }

    @Override
    public void sendStickerWithAudio(Sticker sticker, ChatAudio audio) {
        sendSticker(sticker, null, audio);
    }

    /**
     * Sends a picked media file as the given type; a "loaded_video" carries its duration in
     * seconds. The source app is not kept.
     */
    @Override
    public void sendFileWithLocation(@NonNull File file, String source, Double duration, String type) {
        Message message = new Message();
        message.setType(type);
        long localId = ChatMessages.nextLocalId();
        ChatVideo video = null;
        if ("loaded_video".equals(type)) {
            video = new ChatVideo();
            // an attachment takes its message's local id, so the message finds it again
            video.setId(localId);
            video.setDuration(duration == null ? 0 : duration);
            video.setOriginal_path(file.getPath());
            // its row shows the thumbnail (videothumb_<hash>.jpeg) made first
            ChatVideo madeVideo = video;
            VideoUtils.createThumbnailAsync(file.getPath(), () -> sendMediaMessage(this, message, file.getPath(), localId, null, madeVideo));
            return;
        }
        sendMediaMessage(this, message, file.getPath(), localId, null, video);
    }

    /**
     * Sends a picked image file; source names the app it came from. An image's local path is a
     * "file://" uri: the sender and the bubbles strip its first five characters.
     */
    @Override
    public void sendFile(File file, String source) {
        new ImagePostRunnable(this, "file://" + file.getPath(), ChatMessages.nextLocalId(), source).run();
    }

    @Override
    public void sendArObject(ChatARObject arObject) {
        Message message = new Message();
        message.setType("ar");
        long localId = ChatMessages.nextLocalId();
        arObject.setId(localId);
        message.setAr_object(arObject);
        new MessagePostRunnable(this, message, localId).run();
    }

    @Override
    public void sendArObjectAtLocation(ChatARObject arObject, GeoPoint geoPoint) {
        Message message = new Message();
        message.setType("geo_ar");
        long localId = ChatMessages.nextLocalId();
        arObject.setId(localId);
        message.setAr_object(arObject);
        message.setLocation(geoPoint);
        new MessagePostRunnable(this, message, localId).run();
    }

    /**
     * Loads the details of the sticker just sent (the last message, before the footer row) into the cache, then
     * refreshes the list.
     */
    public void loadStickerDetails() {
        if (messagesAdapter == null || messagesAdapter.getItemCount() == 0) {
            return;
        }
        Sticker sticker = messagesAdapter.getMessage(messagesAdapter.getItemCount() - 2).getSticker();
        if (sticker == null || sticker.getServer_id() == null) {
            return;
        }
        ApiService.subscribeOnIo(ApiService.getInstance().getStickerAsync(sticker.getServer_id()),
                loaded -> {
                    if (messagesAdapter != null) {
                        messagesAdapter.notifyDataSetChanged();
                    }
                }, e -> { });
    }

    public void showBotMessageStats() {
        if (messagesAdapter != null) {
            messagesAdapter.notifyDataSetChanged();
        }
    }

    public void setAdapterOutgoing(boolean outgoing) {
        if (messagesAdapter != null) {
            messagesAdapter.showProgress = outgoing;
            messagesAdapter.notifyDataSetChanged();
        }
    }

    public void logMessageState() {
        new StringBuilder("messages count = ").append(messagesAdapter != null ? messagesAdapter.getItemCount() : -1);
    }

    public static void logAdapterState(ChatFragment fragment) {
        fragment.logMessageState();
    }

    /**
     * Puts the server copy of a sent message where its local row was, or at the end when that row
     * is gone.
     */
    public static void updateMessageInAdapter(ChatFragment fragment, Message sentMessage, @Nullable Message localMessage, int position) {
        ChatMessageAdapter adapter = fragment.messagesAdapter;
        if (localMessage != null && position >= 0) {
            sentMessage.setInternalId(localMessage.getInternalId());
            fragment.messageLoader.getMessageList().items.remove(localMessage);
            adapter.addMessage(sentMessage, position, false);
            adapter.notifyItemChanged(position);
        } else {
            adapter.insertMessageSorted(sentMessage);
            adapter.notifyDataSetChanged();
        }
    }

    public static void openUserProfileById(ChatFragment fragment, Long userId) {
        User user = fragment.usersById.get(userId);
        Chat current = fragment.getCurrentChat();
        if (user != null && current != null && fragment.chatActivity != null) {
            fragment.chatActivity.openUserProfileFromChat(user, current.isGroup(), current.isSuggestion());
        }
    }

    public static void handleVideoCheckFailure() {
        MessageHelper.showStringToastDefault(R.string.video_decoding_error);
    }

    /**
     * Download progress of a message's media, shown in its row.
     */
    static ProgressObserver createMessageProgressObserver(ChatFragment fragment, Message message) {
        return new ProgressObserver() {
            @Override
            public void onNext(Object o) {
                if (fragment.messagesAdapter != null) {
                    fragment.messagesAdapter.updateMessageProgress(message, true, (Integer) o);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (fragment.messagesAdapter != null) {
                    fragment.messagesAdapter.updateMessageProgress(message, false, 0);
                }
                MessageHelper.showToast(fragment.getString(R.string.error_download));
            }

            @Override
            public void onComplete() {
                if (fragment.messagesAdapter != null) {
                    fragment.messagesAdapter.updateMessageProgress(message, false, 0);
                }
            }
        };
    }

    static ProgressObserver createStickerProgressObserver(ChatFragment fragment, Sticker sticker) {
        return new StickerDownloadObserver(fragment, sticker);
    }

    // --- input and attachments --------------------------------------------------------------

    /**
     * Height of the activity's window, against which the keyboard height is measured.
     */
    @Override
    public int getWindowHeight() {
        if (chatActivity == null) {
            return 0;
        }
        return chatActivity.getWindow().getDecorView().getRootView().getHeight();
    }

    public boolean isInputEmpty() {
        return messageInput == null || messageInput.getText().toString().trim().isEmpty();
    }

    /** The bar gives way only to the sticker search's field: hidden while the search shows, unless an overlay over it asks for the bar. */
    public void setInputBarVisible(boolean visible) {
        if (inputBar != null) {
            inputBar.setVisibility(visible || !stickerSearchVisible ? View.VISIBLE : View.GONE);
        }
    }

    public void setInputReturnedValue(boolean returned) {
        inputReturned = returned;
    }

    public void setPanelOpened(boolean opened) {
        panelOpened = opened;
    }

    public void setStickerSearchVisible(boolean visible) {
        stickerSearchVisible = visible;
    }

    /**
     * Moves the bottom panel under the toolbar (shown) or to the top (toolbar hidden).
     */
    public void setBarTopMargin(boolean toolbarShown) {
        if (bottomPanel == null || !(bottomPanel.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomPanel.getLayoutParams();
        params.topMargin = toolbarShown && toolbar != null ? toolbar.getHeight() : 0;
        bottomPanel.setLayoutParams(params);
    }

    public void scrollToBottomIfNeeded(boolean force) {
        if (messagesList == null || messagesAdapter == null || messagesAdapter.getItemCount() == 0) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) messagesList.getLayoutManager();
        int last = messagesAdapter.getItemCount() - 1;
        if (force || layoutManager.findLastVisibleItemPosition() >= last - 1) {
            messagesList.scrollToPosition(last);
        }
    }

    public void hideKeyboard() {
        if (messageInput == null || getActivity() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
    }

    public void showKeyboard() {
        if (messageInput == null || getActivity() == null) {
            return;
        }
        messageInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
    }

    public void dismissAttachmentPopups() {
        if (activePopup != null && activePopup.isShowing()) {
            activePopup.dismiss();
        }
        activePopup = null;
    }

    /** Its callers (the search's Cancel, the options, the trim screen) bring no keyboard in the panel's place, so the footer closes with it. */
    public void hideAttachments() {
        if (attachmentController != null) {
            attachmentController.hideAttachments(true);
        }
    }

    public boolean isAttachmentPopupShown() {
        return attachmentController != null && attachmentController.isAttachmentShown();
    }

    public void onAttachmentsSelected() {
        if (attachmentController != null) {
            attachmentController.showGallery();
        }
    }

    public void onStickerSelected() {
        if (attachmentController != null) {
            attachmentController.toggleStickerPanel();
        }
    }

    // --- sticker search ----------------------------------------------------------------------

    @Override
    public void setSearchVisible(boolean isVisible, boolean showKeyboard) {
        if (stickerSearchView == null) {
            return;
        }
        stickerSearchView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        setStickerSearchVisible(isVisible);
        setInputBarVisible(!isVisible);
        if (isVisible && showKeyboard && getActivity() != null) {
            stickerSearchView.searchEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(stickerSearchView.searchEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onLoadingEnded(StickerSearchLayout.SearchCallback listener) {
        if (stickerSearchView != null) {
            stickerSearchView.setStickerSearchCallback(listener);
        }
    }

    @Override
    public void setSearchText(String query) {
        if (stickerSearchView != null) {
            stickerSearchView.setTextWithoutSearch(query);
        }
    }

    @Override
    public void onStickerTextEvent(Event.StickerTextEvent event) {
        if (chatActivity != null) {
            chatActivity.onStickerTextEvent(event);
        }
    }

    @Override
    public void onPrivateStickerEvent(Event.PrivateStickerEvent event) {
        if (chatActivity != null) {
            chatActivity.onPrivateStickerEvent(event);
        }
    }

    public void showStickerGallery() {
        onStickerSelected();
    }

    /**
     * Back from the editor that showEditor opened (its marker, not a Fragment, is the current
     * panel): the panel open before it, kept in previousFragment, is current again with its
     * button selected and its footer shown, or, with none, the footer the editor left open closes.
     */
    public void restoreAttachmentSelection() {
        if (attachmentController == null) {
            return;
        }
        Object previous = attachmentController.previousFragment;
        if (attachmentController.currentFragment != null && !(attachmentController.currentFragment instanceof Fragment)) {
            attachmentController.currentFragment = previous;
            attachmentController.previousFragment = null;
            cameraButton.setSelected(false);
            if (!attachmentController.isAttachmentShown()) {
                attachmentController.currentFragment = null;
                attachmentController.hideAttachments(true);
            } else {
                View button = previous == attachmentController.galleryFragment ? galleryButton
                        : previous == attachmentController.stickersFragment ? stickerButton
                        : previous == attachmentController.audioFragment ? micButton : null;
                if (button != null) button.setSelected(true);
                footerContainer.setVisibility(View.VISIBLE);
            }
        }
        if (attachmentController.isAttachmentShown()) {
            attachmentController.showPopup();
        }
    }

    /**
     * Sends what another app shared (CysavikApp.externalContent) into this chat: its texts, its
     * pictures and its videos; then the content is dropped.
     */
    public void sendExternalContent() {
        ExternalContent content = CysavikApp.getInstance().externalContent;
        CysavikApp.getInstance().externalContent = null;
        if (getArguments() != null) {
            getArguments().putBoolean("xcbwaahjjtgfd", false);
        }
        if (content == null || chatActivity == null) {
            return;
        }
        for (ExternalContent.TextData text : content.texts) {
            sendInputText(text.content);
        }
        for (ExternalContent.FileContent file : content.files) {
            File shared = sharedFile(file.content, file.type == FileType.IMAGE ? MediaStorage.getImageDir() : new File(MediaStorage.VIDEO_DIR));
            if (shared == null) {
                MessageHelper.showStringToastDefault(R.string.something_wrong_wrong_data);
            } else if (file.type == FileType.IMAGE) {
                sendFile(shared, "Share");
            } else {
                sendMediaFromUriWithDuration(Uri.parse(shared.getPath()), "Share", null);
            }
        }
    }

    /**
     * A shared file as a file: a content:// uri is no file, so it is read through the content
     * resolver into a new file of the app's in the folder; null when it can't be read.
     */
    @Nullable
    private File sharedFile(Uri uri, File folder) {
        if (!android.content.ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        android.content.ContentResolver resolver = chatActivity.getContentResolver();
        String extension = android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
        try (java.io.InputStream in = resolver.openInputStream(uri)) {
            folder.mkdirs();
            File file = File.createTempFile("shared", extension == null ? null : "." + extension, folder);
            try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                }
            }
            return file;
        } catch (java.io.IOException | RuntimeException e) {
            CysavikApp.reportNonFatal(e);
            return null;
        }
    }

    /**
     * The follow banner: the other member is followed (the banner slides away with a toast), or
     * the blacklist or network error closes the room.
     */
    public void followOtherUser() {
        User user = chat != null ? chat.getOtherUserThrowNonFatalCrash() : null;
        if (user != null) {
            FollowedUserRepository.addChannelContact(new FollowBlacklistListener(this), new ChatNetworkErrorCallback(this),
                    user, new ChatBlacklistErrorCallback(this));
        }
    }

    /**
     * Accept, block or remove for a chat a suggested user started, over the room.
     */
    public void showSuggestionDialog() {
        if (!isAdded() || chatActivity == null || chatActivity.isFinishing() || getView() == null) {
            return;
        }
        suggestionDialog = new SuggestionDialog(chatActivity, messagesAdapter.getItemCount());
        suggestionDialog.chat = chat;
        suggestionDialog.showAtLocation(getView(), Gravity.NO_GRAVITY, 0, 0);
    }

    // --- live typing ---------------------------------------------------------------------------

    /**
     * My text as I type it goes to the chat's socket; while the socket is down the error bar shows.
     */
    public void sendLiveTyping(String text) {
        if (chatActivity == null || chat == null || isReadOnly) {
            return;
        }
        WebSocketState state = chatActivity.getSocketState(chatId, text, isGroupChat());
        if (state == WebSocketState.DISCONNECT) {
            livetypingErrorBar.showErrorBar();
        } else if (state == WebSocketState.OK) {
            livetypingErrorBar.hideErrorBar();
        }
    }

    /**
     * A live row for a member: his text, or the typing dots (a row with a forward id) while he
     * types; empty text (his text cleared, or his typing ended) ends the row.
     */
    private void showLiveRow(long userId, long socketChatId, String text, boolean typing) {
        uiHandler.post(() -> {
            if (!isAdded() || liveMessagesAdapter == null || socketChatId != chatId || userId == CurrentUser.getCurrentUserId()) {
                return;
            }
            Message live = new Message();
            live.__setDaoSession(com.cysavik.cache.CacheDatabase2.getCallbacks());
            live.setInternalId(userId);
            live.setOwner_rel_id(userId);
            live.setChat(chatId);
            live.setText(text != null ? text : typing ? getString(R.string.typing) : "");
            if (typing) {
                live.setForwardId(String.valueOf(userId));
            }
            liveMessagesAdapter.addMessage(live);
        });
    }

    @Override
    public void onStatusChanged(boolean typing, long userId, long socketChatId) {
        showLiveRow(userId, socketChatId, null, typing);
    }

    @Override
    public void onCompleted() {
        uiHandler.post(() -> livetypingErrorBar.hideErrorBar());
    }

    @Override
    public void onMessageSent(String text, long userId, long socketChatId) {
        showLiveRow(userId, socketChatId, text, false);
    }

    private void blinkAttachButton() {
        if (attachButton != null) {
            attachButton.setPressed(!attachButton.isPressed());
        }
    }
}
