/*
 * Shows the comments of one post in a pull-to-refresh list and lets the user add a comment. The
 * user can delete a comment after a confirmation dialog when the profile is their own or they
 * wrote the comment. onCreate reads the post id, source type and profile user id from the
 * arguments. onCreateView wires the views and starts the first load through the injected
 * LoadPostCommentsAction, whose callbacks merge results into the comments list that the inner
 * CommentAdapter wraps. Sent comments are appended on success; deleted ones are removed before the
 * DeleteWallCommentAction request, and EventBus is told of both. onDestroyView disposes all three
 * actions and removes the listeners added in onCreateView.
 */
package com.cysavik.ui.fragment.engagement;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysavik.api.UiCallbackImpl;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase;
import com.cysavik.cnsn.R;
import com.cysavik.database1.PostInfo;
import com.cysavik.database2.Comment;
import com.cysavik.database2.User;
import com.cysavik.events.Event;
import com.cysavik.listeners.OnItemClickListener;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.profile.usecase.AddCommentUseCase;
import com.cysavik.profile.usecase.DeleteWallCommentAction;
import com.cysavik.profile.usecase.LoadPostCommentsAction;
import com.cysavik.asynctask.user.UserDownloadTask;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.ActivityHost;
import com.cysavik.ui.activity.ProfileActivity;
import com.cysavik.ui.view.CustomSwipeRefreshLayout;
import com.cysavik.ui.view.GuardedAlertDialog;
import com.cysavik.ui.view.HelveticaEditText;
import com.cysavik.ui.view.HelveticaTextView;
import com.cysavik.ui.view.avatar.AvatarView;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.BaseRecyclerAdapter;
import com.cysavik.util.TimeFormatter;
import com.cysavik.util.image.ImageOptions;

import dagger.android.support.AndroidSupportInjection;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import kotlin.Pair;

public class CommentsFragment extends Fragment {
    @Inject
    AddCommentUseCase commentSubmitter;
    @Inject
    LoadPostCommentsAction commentLoader;
    @Inject
    DeleteWallCommentAction commentDeleter;
    private int sourceType;
    private CustomSwipeRefreshLayout swipeLayout;
    private View sendProgress;
    private HelveticaEditText commentInput;
    /**
     * Backing list held by reference as CommentAdapter.comments, so both names refer to the same
     * list; it is created in onCreate and outlives each view.
     */
    private ArrayList<Comment> comments;
    private long postId;
    private long userId;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private boolean loaded;
    private TextWatcher commentWatcher;
    /**
     * Wall-clock time in ms of the last accepted send; a send within 500 ms of it is dropped.
     */
    private long lastSendTime;
    private View sendButton;
    private LinearLayout bottomPanel;
    /**
     * Last keyboard height measured in pixels, so scrollOnKeyboardChange scrolls only when the
     * height changes.
     */
    private int lastKeyboardHeight;
    private RecyclerView commentsList;
    /**
     * The delete confirmation currently shown, or null once it is dismissed; it is passed to
     * GuardedAlertDialog.canShowDialog before a new one is built.
     */
    private AlertDialog confirmDialog;
    private CommentAdapter commentAdapter;
    /**
     * When set and still referenced, the EventBus posts in deleteComment and onCommentAdded are
     * skipped.
     */
    private WeakReference<Object> parentRef;
    /**
     * True when the user id from the arguments is the signed-in user's id. It allows deleting any
     * comment and skips the friend-profile view event.
     */
    private boolean isOwnProfile;

    @Override public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so the three use-case fields are set before any
        // later lifecycle step uses them.
        AndroidSupportInjection.inject(this);
        super.onCreate(savedInstanceState);
        // Each argument falls back to -1 when its key is absent.
        postId = getArguments().getLong("asfdghjkl;fef24", -1);
        sourceType = getArguments().getInt("adadgdgcxbeth", -1);
        userId = getArguments().getLong("jqoievnzmnka", -1);
        isOwnProfile = userId == CurrentUser.getCurrentUserId();

        comments = new ArrayList<>();
        // The listener is kept in a field so onDestroyView can remove the same instance it added.
        layoutListener = () -> {
            scrollOnKeyboardChange();
        };

        if (!isOwnProfile) {
            GoogleAnalyticsTracker.sendEvent("Friend profile", "View comments");
        }
    }

    /**
     * Runs on every global layout pass of bottomPanel. Keyboard height is the root view height
     * minus the visible frame's bottom: with a 1920 px root and r.bottom at 1200 it is 720, and 0
     * when the keyboard is closed. The list scrolls to the last comment only when this value
     * differs from the last one seen.
     */
    private void scrollOnKeyboardChange() {
        Rect r = new Rect();
        bottomPanel.getWindowVisibleDisplayFrame(r);
        int screenHeight = bottomPanel.getRootView().getHeight();
        int keypadHeight = screenHeight - r.bottom;
        if (lastKeyboardHeight == keypadHeight) {
            return;
        }
        lastKeyboardHeight = keypadHeight;

        // An empty list scrolls to index 0; otherwise it scrolls to the last item.
        commentsList.scrollToPosition(commentAdapter.getItemCount() > 0 ? commentAdapter.getItemCount() - 1 : 0);
    }

    @Nullable
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_comments, container, false);

        bottomPanel = rootView.findViewById(R.id.bottom_panel);
        swipeLayout = rootView.findViewById(R.id.swipe_layout);
        // Pull to refresh calls loadComments, and its callbacks stop the spinner.
        swipeLayout.setOnRefreshListener(this::loadComments);

        // Removed again in onDestroyView with the API-specific call.
        bottomPanel.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        rootView.findViewById(R.id.back).setOnClickListener(this::onBackClick);

        commentInput = rootView.findViewById(R.id.add_comment);
        commentInput.setOnFocusChangeListener(this::onInputFocusChanged);
        commentInput.setOnClickListener(this::onInputClick);
        commentInput.setOnEditorActionListener(this::onEditorAction);
        // The send button is visible only while the raw text is non-empty; text made only of
        // spaces still shows it, but both send paths trim the text and ignore it.
        commentWatcher = new TextWatcher() {

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    sendButton.setVisibility(View.GONE);
                }
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void afterTextChanged(Editable s) {
            }
        };
        commentInput.addTextChangedListener(commentWatcher);

        sendButton = rootView.findViewById(R.id.sent);
        sendProgress = rootView.findViewById(R.id.sent_progress);
        // Hidden at first because the input starts empty; the watcher shows it on the first typed
        // character.
        sendButton.setVisibility(View.GONE);
        sendButton.setOnClickListener(this::onSendClick);

        commentsList = rootView.findViewById(R.id.comments);
        commentsList.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        layoutManager.setStackFromEnd(false);
        commentsList.setLayoutManager(layoutManager);

        commentAdapter = new CommentAdapter(comments);
        commentsList.setAdapter(commentAdapter);
        // Because comments survives view recreation, this scrolls to comments kept from an earlier
        // load; on a first create the list is empty and it scrolls to 0.
        commentsList.scrollToPosition(commentAdapter.getItemCount() > 0 ? commentAdapter.getItemCount() - 1 : 0);

        commentAdapter.itemClickListener = this::onUserClick;
        // Both listeners are set before any row can be clicked; the adapter's onLongClick calls
        // longClickListener without a null check.
        commentAdapter.longClickListener = this::onCommentLongClick;

        // Cleared in onCommentsLoaded or onCommentsLoadFailed.
        swipeLayout.setRefreshing(true);
        // The request params wrap a new UiCallbackImpl in a WeakReference; no field of this
        // fragment keeps that callback.
        commentLoader.subscribeWithError(
                new LoadPostCommentsAction.CommentsParams(postId, new WeakReference<>(new UiCallbackImpl())),
                this::onCommentsLoaded,
                this::onCommentsLoadFailed
        );
        return rootView;
    }

    /**
     * Sends the same request as the initial load but does not call setRefreshing(true).
     */
    private void loadComments() {
        commentLoader.subscribeWithError(
                new LoadPostCommentsAction.CommentsParams(postId,new  WeakReference<>(new UiCallbackImpl())),
                this::onCommentsLoaded,
                this::onCommentsLoadFailed
        );
    }

    /**
     * The isAdded check keeps a late failure from touching swipeLayout after the fragment has left
     * its activity.
     */
    private void onCommentsLoadFailed(Throwable error) {
        error.printStackTrace();
        if (isAdded()) {
            swipeLayout.setRefreshing(false);
        }
    }

    private void onBackClick(View view) {
        getActivity().onBackPressed();
    }


    /**
     * Adjust-resize shrinks the window above the keyboard, so bottomPanel's layout changes and
     * scrollOnKeyboardChange runs.
     */
    private void onInputFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    private void onInputClick(View view) {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Handles the IME done action and IME_NULL, which a hardware enter key sends. It returns true
     * for both even when nothing is sent, so the editor skips its default handling. Unlike
     * onSendClick, this path hides the keyboard before sending.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (EditorInfo.IME_ACTION_DONE == actionId || actionId == EditorInfo.IME_NULL) {
            if (CysavikApp.getInstance().isNetworkConnected()) {
                String input = commentInput.getText().toString().trim();
                // The debounce compares wall-clock times: a second press 300 ms after an accepted
                // one is dropped, while one at 600 ms is sent.
                if (!input.isEmpty() && System.currentTimeMillis() - lastSendTime > 500) {
                    lastSendTime = System.currentTimeMillis();
                    hideKeyboard();
                    sendComment();
                }
            } else {
                MessageHelper.showNetworkError();
            }

            handled = true;
        }
        return handled;
    }

    /**
     * Makes the same network, empty-text and 500 ms checks as onEditorAction, but leaves the
     * keyboard open.
     */
    private void onSendClick(View view) {
        if (CysavikApp.getInstance().isNetworkConnected()) {
            String input = commentInput.getText().toString().trim();
            if (!input.isEmpty() && System.currentTimeMillis() - lastSendTime > 500) {
                lastSendTime = System.currentTimeMillis();
                sendComment();
            }
        } else {
            MessageHelper.showNetworkError();
        }
    }

    /**
     * The tag is the Comment that onBindViewHolder set on the row container. Tapping a comment by
     * the profile's own user goes back instead of opening that profile again.
     */
    private void onUserClick(View view) {
        Comment comment = (Comment) view.getTag();
        User user = comment.getOwner();
        if (user.getId().equals(userId)) {
            getActivity().onBackPressed();
        } else {
            Bundle args = new Bundle();
            args.putBoolean("bddsazfhrujfda", true);
            args.putParcelable("afagadgadgczb", user);
            args.putLong("jqoievnzmnka", user.getId());

            Intent i = new Intent(getActivity(), ProfileActivity.class);
            i.putExtras(args);
            startActivityForResult(i, 300);
        }
    }


    /**
     * Shows the dialog only when the profile is the signed-in user's or the comment's owner is the
     * signed-in user. The long click returns true in every case, so it is always consumed.
     */
    private boolean onCommentLongClick(View view) {
        final Comment comment = (Comment) view.getTag();
        if (isOwnProfile || (comment.getOwner() != null && comment.getOwner().getId() == CurrentUser.getCurrentUserId())) {
            // When canShowDialog returns true, no new dialog is built and the long click is still
            // consumed.
            if (GuardedAlertDialog.canShowDialog((ActivityHost) getActivity(), confirmDialog)) {
                return true;
            }

            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.startJustifyTheme);
            builder
                    .setTitle(getString(R.string.remove_comment))
                    .setPositiveButton(getString(R.string.accept_remove), (dialog, id) -> {
                        deleteComment(comment, dialog, id);
                    })
                    .setNegativeButton(R.string.cancel_remove, (dialog, id) -> {
                        onDialogIgnored(dialog, id);
                    });
            // Kept in confirmDialog until it is dismissed; onDialogDismissed then clears the
            // field.
            confirmDialog = builder.create();
            confirmDialog.setOnDismissListener(dialog -> {
                onDialogDismissed(dialog);
            });
            confirmDialog.show();
        }

        return true;
    }

    private static void onDialogIgnored(DialogInterface dialog, int id) {
        // do-nothing
    }

    /**
     * Removes the row from the list and notifies the adapter before the server request, so it
     * disappears at once. indexOf depends on Comment.equals. An error from the request only goes
     * to printStackTrace.
     */
    private void deleteComment(Comment comment, DialogInterface dialog, int which) {
        if (CysavikApp.getInstance().isNetworkConnected()) {
            //noinspection ConstantConditions
            int commentId = commentAdapter.comments.indexOf(comment);
            if (commentId != -1) {
                commentAdapter.comments.remove(commentId);
                commentAdapter.notifyItemRemovedSafely(commentId);
            }

            if (parentRef != null && parentRef.get() != null) {
                parentRef.get();
            } else {
                // Tells EventBus subscribers about the removed comment and its post id.
                EventBus.getDefault().post(new Event.CommentEvent(comment, postId));
            }

            // The params are a pair of post id and comment id; on success decrementPostLikes runs
            // with the returned Boolean.
            commentDeleter.subscribeWithError(
                    new Pair<>(postId, comment.getId()),
                    this::decrementPostLikes,
                    Throwable::printStackTrace
            );
        } else {
            MessageHelper.showNetworkError();
        }
    }

    private void onDialogDismissed(DialogInterface dialog) {
        confirmDialog = null;
    }

    /**
     * Hides the progress view and shows the send button again. The typed text is still in the
     * input, so a retry sends the same text.
     */
    private void onCommentAddFailed(Throwable error) {
        error.printStackTrace();
        if (!isAdded()) {
            return;
        }
        sendProgress.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
    }

    /**
     * The input is cleared only in onCommentAdded, so the trimmed text read here is what gets
     * sent. The analytics value is that trimmed length, e.g. "  hi " gives 2.
     */
    private void sendComment() {
        // onCommentAdded or onCommentAddFailed hides the progress view again.
        sendButton.setVisibility(View.GONE);
        sendProgress.setVisibility(View.VISIBLE);
        CurrentUser.loadUser(userId);

        commentSubmitter.subscribeWithError(
                new AddCommentUseCase.CommentParams(
                        commentInput.getText().toString().trim(), postId, userId
                ),
                this::onCommentAdded,
                this::onCommentAddFailed
        );

        // Gives the same result as isOwnProfile, which was computed from the same ids in onCreate.
        if (CurrentUser.getCurrentUserId() == userId) {
            GoogleAnalyticsTracker
                    .sendEvent("User profile main", "Comment", null,
                            (long) commentInput.getText().toString().trim().length());
        }else{
            GoogleAnalyticsTracker
                    .sendEvent("Friend profile", "Comment", null,
                            (long) commentInput.getText().toString().trim().length());
        }
    }

    @Override public void onDestroyView() {
        // removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN); older devices use the
        // deprecated removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            bottomPanel.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        } else {
            bottomPanel.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }

        hideKeyboard();

        // Disposes all three actions as the view goes away; the isAdded checks in the callbacks
        // cover any result that still arrives.
        commentLoader.dispose();
        commentSubmitter.dispose();
        commentDeleter.dispose();
        commentInput.removeTextChangedListener(commentWatcher);
        super.onDestroyView();
    }

    /**
     * Appends the new comment at the end without sorting and notifies an insert at the last index,
     * e.g. index 4 when the list now holds 5. Clearing the input makes the text watcher hide the
     * send button, and the list scrolls to the new comment.
     */
    public void onCommentAdded(Comment comment) {
        if (!isAdded()) {
            return;
        }

        sendProgress.setVisibility(View.GONE);
        commentInput.setText("");

        commentAdapter.comments.add(comment);

        commentAdapter.notifyItemInsertedSafely(commentAdapter.getItemCount() - 1);

        if (parentRef != null && parentRef.get() != null) {
            parentRef.get();
        } else {
            // Posts a ChatCommentsEvent with no payload to EventBus subscribers.
            EventBus.getDefault().post(new Event.ChatCommentsEvent());
        }

        commentsList.scrollToPosition(commentAdapter.getItemCount() - 1);
    }

    /**
     * Runs after a successful delete request, and acts only when the profile belongs to the
     * signed-in user. It loads the cached PostInfo for postId and writes it back with likesCount
     * lowered by one, e.g. 7 becomes 6. The Boolean argument is not read.
     */
    public void decrementPostLikes(Boolean deleted) {
        if (userId == CurrentUser.getCurrentUserId()) {
            PostInfo post = CacheDatabase.getCallbacks().getPostInfoDao().load(postId);
            if (post != null) {
                post.setLikesCount(post.getLikesCount() - 1);

                CacheDatabase.getCallbacks().getPostInfoDao().insertOrReplace(post);
            }
        }
    }

    public void onCommentsLoaded(List<? extends Comment> loadedComments) {
        if (!isAdded()) {
            return;
        }
        new StringBuilder().append("onCommentsLoaded ").append(loadedComments.size());
        swipeLayout.setRefreshing(false);

        // The diff is computed from a copy of the shown list to the merged list, after already
        // shown comments are dropped and the rest appended and sorted.
        final List<Comment> oldComments = new ArrayList<>(commentAdapter.comments);

        // drop loaded comments that are already shown
        for (Comment comment : comments) {
            // indexOf and remove use Comment.equals, and each shown comment removes at most one
            // matching loaded entry. For example, shown ids [1, 2] and loaded ids [2, 3] leave
            // loaded as [3].
            int commentId = loadedComments.indexOf(comment);
            if (commentId != -1) {
                loadedComments.remove(commentId);
            }
        }

        // Appends the remaining comments and sorts the whole list by id, so the screen order is by
        // id. A comment appended by onCommentAdded can move on the next load if its id is not the
        // highest.
        commentAdapter.addComments(loadedComments);

        // The diff runs from the snapshot taken before merging to the merged list, so only
        // inserted or moved rows are animated.
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new CommentDiffCallback(oldComments, commentAdapter.comments));
        diffResult.dispatchUpdatesTo(commentAdapter);

        if (commentAdapter.getItemCount() != 0) {
            commentsList.scrollToPosition(commentAdapter.getItemCount() - 1);
        }
        // Set only after the first successful load and read through isLoaded; it never goes back
        // to false.
        loaded = true;
    }

    /**
     * Acts only while the input has focus, and clears the focus afterwards. Any exception is
     * reported as non-fatal instead of crashing.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        try {
            if (commentInput.isFocused()) {
                inputManager.hideSoftInputFromWindow(commentInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                commentInput.clearFocus();
            }
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    /**
     * Reads the adapter, so it can be called only after onCreateView has created it.
     */
    public final int getCommentCount() {
        return commentAdapter.getItemCount();
    }

    public final boolean isLoaded() {
        return loaded;
    }

    /**
     * Both checks use equals, so any pair matched as the same item is also reported unchanged.
     * DiffUtil therefore produces inserts, removals and moves, but never a change update.
     */
    public final class CommentDiffCallback extends DiffUtil.Callback {
        private final List<Comment> oldComments;
        private final List<? extends Comment> newComments;

        public CommentDiffCallback(List<Comment> oldComments, List<? extends Comment> newComments) {
            super();
            this.oldComments = oldComments;
            this.newComments = newComments;
        }

        @Override public final int getOldListSize() {
            return oldComments.size();
        }

        @Override public final int getNewListSize() {
            return newComments.size();
        }

        @Override
        public final boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldComments.get(oldItemPosition).equals(newComments.get(newItemPosition));
        }

        @Override public final boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldComments.get(oldItemPosition).equals(newComments.get(newItemPosition));
        }
    }

    /**
     * Wraps the fragment's comments list by reference and serves as the click and long-click
     * listener of every row, forwarding to the fragment's callbacks.
     */
    private static final class CommentAdapter extends BaseRecyclerAdapter implements View.OnClickListener, View.OnLongClickListener {
        List<Comment> comments;
        OnItemClickListener<View> itemClickListener;
        View.OnLongClickListener longClickListener;
        /**
         * The field holds the listener strongly, so the WeakReference given to each download task
         * stays valid as long as the adapter lives.
         */
        private final UserDownloadTask.UserDownloadListener ownerListener = this::onOwnerLoaded;

        /**
         * Orders comments by ascending id through their compareTo.
         */
        private static int compareById(Comment left , Comment right) {
            return left.getId().compareTo( right.getId());
        }

        private CommentAdapter(ArrayList<Comment> comments) {
            this.comments = comments;
        }

        @Override public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final CommentViewHolder holder = new CommentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_comment_item, parent, false));
            holder.clickListener = this;
            holder.itemView.setOnClickListener(holder.clickListener);
            holder.longClickListener = this;
            holder.itemView.setOnLongClickListener(holder.longClickListener);
            return holder;
        }

        @Override public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final CommentViewHolder commentViewHolder = (CommentViewHolder) holder;
            final Comment comment = comments.get(position);
            // Each bind of a comment with no owner starts a new UserDownloadTask for its
            // owner_rel_id, so repeated binds can start several tasks for one comment. Each
            // finished task calls onOwnerLoaded.
            if (comment.getOwner() == null) {
                final UserDownloadTask downloadTask = new UserDownloadTask();
                downloadTask.listener = new WeakReference<>(ownerListener);
                downloadTask.executeOnAppExecutor(comment.getOwner_rel_id());
            }

            final User owner = comment.getOwner();
            // Holders are reused across positions, so text, name and date are cleared here;
            // otherwise they would show a previous comment's content.
            if (owner == null) {
                // Text, name and date are reset and the avatar hidden in this branch.
                commentViewHolder.commentText.setText("");
                commentViewHolder.nameView.setText("");
                commentViewHolder.dateView.setText("");
                commentViewHolder.avatar.setVisibility(View.INVISIBLE);
                commentViewHolder.container.setTag(comment);
            } else {
                commentViewHolder.nameView.setText(owner.getName());
                commentViewHolder.avatar.setVisibility(View.VISIBLE);

                commentViewHolder.avatar.displayUser(owner, ImageOptions.DisplayOptions.getInstance().roundOptions, false, false);
                commentViewHolder.container.setTag(comment);

                // The date is shown only when the owner is known, formatted from
                // comment.getCreated().
                commentViewHolder.dateView.setText(TimeFormatter.getInstance().getCommentFormatTime(comment.getCreated()));
                commentViewHolder.commentText.setText(comment.getText());
                commentViewHolder.container.setTag(comment);
            }
        }

        @Override public final int getItemCount() {
            return comments.size();
        }

        @Override public final void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v);
            }
        }

        /**
         * The loaded user is not read; notifyDataSetChanged rebinds every row, and each bind calls
         * getOwner again.
         */
        private void onOwnerLoaded(User user) {
            notifyDataSetChanged();
        }

        @Override public final boolean onLongClick(View v) {
            return longClickListener.onLongClick(v);
        }

        /**
         * Appends the given comments and re-sorts the full list by id in place, so any earlier
         * order is lost.
         */
        public final void addComments(List<? extends Comment> comments) {
            this.comments.addAll(comments);
            Collections.sort(this.comments, CommentAdapter::compareById);
        }

        static final class CommentViewHolder extends RecyclerView.ViewHolder {
            final View container;
            final AvatarView avatar;
            final HelveticaTextView nameView;
            final HelveticaTextView dateView;
            final HelveticaTextView commentText;
            View.OnClickListener clickListener;
            View.OnLongClickListener longClickListener;

            public CommentViewHolder(View itemView) {
                super(itemView);
                this.container = itemView.findViewById(R.id.container);
                this.avatar = itemView.findViewById(R.id.view_comment_item_avatar);
                this.nameView = itemView.findViewById(R.id.name);
                this.dateView = itemView.findViewById(R.id.date);
                this.commentText = itemView.findViewById(R.id.comment);
            }
        }
    }
}
