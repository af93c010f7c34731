/*
 * Shows a short, self-expiring list of live messages in a RecyclerView, holding at most one
 * message per internal id. addMessage replaces any entry with the same id, trims the sorted set to
 * three entries and records the arrival time in timestamps. ExpiryChecker runs on the handler
 * every 500 ms, drops entries older than 5 seconds and tells the resize listener. Binding finds
 * each row by walking the sorted set to its position. It then shows either an animated dots
 * indicator (when a forward id is set) or the spanned text, aligned by whether the owner is the
 * current user.
 */
package com.cysavik.ui.adapter.chat;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.database2.User;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.model.chat.messages.MessageLoader;
import com.cysavik.ui.view.chat.bubble.TypingMessageHolder;
import com.cysavik.util.AppUtils;
import com.cysavik.util.BaseRecyclerAdapter;
import com.cysavik.util.image.ImageOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public final class ExpiringMessageAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {
    /**
     * Arrival time in milliseconds for each message, keyed by its internal id cast to int. The
     * value -1 marks an emptied message so the checker drops it on its next pass.
     */
    public final SparseArray<Long>     timestamps;
    public final Handler               handler;
    /**
     * Reposts itself on handler every 500 ms for as long as the adapter is still reachable.
     */
    public       ExpiryChecker         expiryChecker;
    private final Context              context;
    /**
     * Ordered by MessageComparator, which compares only internal ids, so the set holds one message
     * per id and a probe Message carrying just an id is enough to remove an entry.
     */
    public final SortedSet<Message>    messages;
    private final long                 currentUserId;
    public       ResizeListener resizeListener;

    public ExpiringMessageAdapter(Context context) {
        this.context = context;
        this.timestamps = new SparseArray<>();
        this.handler = new Handler();
        this.expiryChecker = new ExpiryChecker(this);
        // Starts the expiry loop, with the first check half a second after construction.
        this.handler.postDelayed(this.expiryChecker, 500L);
        this.currentUserId = CurrentUser.getCurrentUserId();
        this.messages = new TreeSet<>(new MessageComparator());
    }

    @Override
    public final int getItemCount() {
        return this.messages.size();
    }

    /**
     * Walks the iterator to the index-th element and returns null when index is not below the
     * size. For index 1, the first pass reads element 0 and tests 0 != 1 (true, i becomes 1); the
     * second pass reads element 1 and tests 1 != 1 (false), so element 1 is returned. Cost is
     * linear in the set size.
     */
    private Message getMessageAt(int index) {
        int i = 0;
        Iterator iterator = this.messages.iterator();

        Message msg;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            msg = (Message) iterator.next();
        } while (i++ != index);

        return msg;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View itemView = inflater.inflate(R.layout.view_life_msg_item, parent, false);
        return new TypingMessageHolder(this.context, itemView);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Positions follow the set order, so the current user's message, when present, is always
        // row 0.
        Message message = this.getMessageAt(position);
        TypingMessageHolder viewHolder = (TypingMessageHolder) holder;
        // The previous tag is kept so the check below can tell whether this holder already showed
        // the same owner's message.
        Object previous = viewHolder.itemView.getTag();
        viewHolder.itemView.setTag(message);
        User user = message.obtainOwnerFromDb();
        String avatarUrl;
        if (user != null) {
            avatarUrl = user.getPreparedAvatarThumbnail();
        } else {
            avatarUrl = "";
        }

        new StringBuilder("bind msg id = ").append(message.getId()).append(" forward = ").append(message.getForwardId())
                .append(" ava = ").append(avatarUrl);
        // Rebinding is skipped only when the holder already shows this same text from the same
        // owner and the message is not forwarded.
        if (viewHolder.messageId == null || !viewHolder.messageId.equals(message.getText()) || message.getForwardId() != null
                || !(previous instanceof Message) || !((Message) previous).getInternalId().equals(message.getInternalId())) {
            // showAndPlay is called only when the dots are not already playing, so rebinding a
            // forwarded row does not restart the animation.
            if (message.getForwardId() != null) {
                viewHolder.typingView.setVisibility(View.VISIBLE);
                viewHolder.textView.setVisibility(View.GONE);
                if (!viewHolder.dotsView.isPlaying()) {
                    viewHolder.dotsView.showAndPlay();
                }
            } else {
                viewHolder.textView.setVisibility(View.VISIBLE);
                viewHolder.typingView.setVisibility(View.GONE);
                viewHolder.dotsView.hideAndStop();
            }

            viewHolder.messageId = message.getText();
            LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) viewHolder.nameView.getLayoutParams();
            long ownerId = message.getInternalId().longValue();
            long currentUserId = CurrentUser.getCurrentUserId();
            // For the current user's own message, text defaults to END alignment with the own
            // avatar shown. Right-to-left text flips the alignment to START, but only for rows
            // that are not forwarded.
            if (ownerId == currentUserId) {
                viewHolder.myAvatar.setVisibility(View.VISIBLE);
                viewHolder.lifeAvatar.setVisibility(View.GONE);
                viewHolder.textView.setGravity(Gravity.TOP | Gravity.END);
                if (AppUtils.isRtlText(viewHolder.messageId) && message.getForwardId() == null) {
                    viewHolder.textView.setGravity(Gravity.TOP | Gravity.START);
                }
                textLayoutParams.gravity = Gravity.END;
                // A failed avatar load is reported as non-fatal so the rest of the row still
                // binds.
                try {
                    viewHolder.myAvatar.displayUser(user, ImageOptions.DisplayOptions.getInstance().avatarOptions, false, false);
                } catch (Exception e) {
                    CysavikApp.reportNonFatal(e);
                }
            } else {
                viewHolder.textView.setGravity(Gravity.TOP | Gravity.START);
                if (AppUtils.isRtlText(viewHolder.messageId) && message.getForwardId() == null) {
                    viewHolder.textView.setGravity(Gravity.TOP | Gravity.END);
                }

                textLayoutParams.gravity = Gravity.START;
                viewHolder.myAvatar.setVisibility(View.GONE);
                viewHolder.lifeAvatar.setVisibility(View.VISIBLE);
                viewHolder.nameView.setVisibility(View.VISIBLE);
                try {
                    viewHolder.lifeAvatar.displayUser(user, ImageOptions.DisplayOptions.getInstance().avatarOptions, false, false);
                } catch (Exception e) {
                    CysavikApp.reportNonFatal(e);
                }

            }

            new StringBuilder("bind msg id = ").append(message.getId()).append(" name =")
                    .append(MessageLoader.getOwnerName(message));
            viewHolder.nameView.setText(MessageLoader.getOwnerName(message));
            viewHolder.nameView.setLayoutParams(textLayoutParams);
            // Text is updated only for non-forwarded messages; forwarded rows show dots and keep
            // whatever text the holder had.
            if (message.getForwardId() == null) {
                if (!message.getText().isEmpty()) {
                    viewHolder.updatesSuspended = false;
                    String msg = message.getText();
                    // 'd' as first hex digit means the second-to-last char is in the surrogate range
                    if (msg.length() < 2 || Integer.toHexString(65536 | msg.substring(msg.length() - 2, msg.length() - 1).charAt(0)).substring(1).charAt(0) != 100) {
                        int i = msg.length();
                        // The leading zero-width space shifts every index by one. So sizeSpan at
                        // i-1..i covers msg's second-to-last char (the one checked above), and
                        // dotsSpan covers the zero-width space. For a one-char msg, both spans
                        // land on the zero-width space.
                        viewHolder.text = new SpannableString("\u200b" + msg);
                        viewHolder.text.setSpan(viewHolder.sizeSpan, i - 1, i, 0);
                        viewHolder.text.setSpan(viewHolder.dotsSpan, 0, 1, 0);
                        // The spanned text is stored on the holder and its animator started,
                        // rather than being set on textView here.
                        viewHolder.animator.start();
                    } else {
                        viewHolder.textView.setText(msg);
                    }
                } else {
                    // Empty text marks the holder as suspended and clears its shown text.
                    viewHolder.updatesSuspended = true;
                    viewHolder.textView.setSpannableString(new SpannableString(""));
                }
            }

        }
    }

    public final void addMessage(Message message) {
        this.setTimestamp(message.getInternalId().longValue(), System.currentTimeMillis());
        // Removal must come first: the comparator returns 0 for equal ids, so add alone would keep
        // the old message and ignore the new one.
        this.messages.remove(message);
        this.messages.add(message);
        int count = this.messages.size();
        // Keeps the first three in sorted order. With current user 7 and ids 3, 5, 9 the order is
        // 7, 3, 5, 9, so id 9 at index 3 is removed. Its timestamp stays until the checker finds
        // it over 5 s old, where the probe removal simply returns false.
        if (count > 3) {
            for (int i = 3; i < count; ++i) {
                this.messages.remove(this.getMessageAt(i));
            }
        }

        this.notifyDataSetChanged();
        // Empty text means the message was cleared. When it is the only entry it goes at once with
        // its timestamp. Otherwise its timestamp becomes -1, and the next checker pass removes it
        // within 500 ms, since now minus -1 always exceeds 5000.
        if (message.getText().equals("")) {
            if (this.messages.size() == 1) {
                this.messages.remove(message);
                this.timestamps.remove(message.getInternalId().intValue());
            } else {
                this.setTimestamp(message.getInternalId().longValue(), -1L);
            }
        }

        if (this.resizeListener != null) {
            this.resizeListener.resize();
        }

    }

    private void setTimestamp(long msgId, long timestamp) {
        this.timestamps.put((int) msgId, Long.valueOf(timestamp));
    }

    @Override
    public final long getItemId(int position) {
        int i = 0;
        Iterator iterator = this.messages.iterator();

        Message m;
        do {
            if (!iterator.hasNext()) {
                return -1L;
            }

            m = (Message) iterator.next();
        } while (i++ != position);

        return m.getInternalId().longValue();
    }

    /**
     * Called after any change to the set that may alter the row count, so the host can resize the
     * list.
     */
    public interface ResizeListener {
        void resize();
    }

    public static final class ExpiryChecker implements Runnable {
        private WeakReference<ExpiringMessageAdapter> adapter;

        public ExpiryChecker(ExpiringMessageAdapter adapter) {
            this.adapter = new WeakReference<>(adapter);
        }

        @Override
        public final void run() {
            ExpiringMessageAdapter adapter = this.adapter.get();
            if (adapter != null) {
                ArrayList<Integer> markToRemove = new ArrayList<>();
                for (int index = 0; index < adapter.timestamps.size(); ++index) {
                    try {
                        long diff = System.currentTimeMillis() - adapter.timestamps.valueAt(index);
                        // Math.abs also expires entries when the clock moves back by more than 5
                        // seconds.
                        if (Math.abs(diff) > 5000L) {
                            int key = adapter.timestamps.keyAt(index);
                            Message msgToDel = new Message();
                            msgToDel.setInternalId((long) key);
                            boolean removed = adapter.messages.remove(msgToDel);
                            if (removed) {
                                adapter.notifyDataSetChanged();
                                if (adapter.resizeListener != null) {
                                    adapter.resizeListener.resize();
                                }
                            }
                            // Keys are collected and removed after the loop, because removing from
                            // a SparseArray during the index walk would shift later entries and
                            // skip some. A key is dropped whether or not a matching message was
                            // found.
                            markToRemove.add(key);
                        }
                    } catch (Exception e) {
                        // Each entry has its own catch, so one failure neither ends the pass nor
                        // stops the rescheduling below.
                        CysavikApp.reportNonFatal(e);
                    }
                }
                for (Integer key : markToRemove) {
                    adapter.timestamps.remove(key);
                }
                adapter.handler.postDelayed(this, 500L);
            }
        }
    }

    /**
     * Sorts the current user's id first and the other ids ascending. With current user 7 and ids
     * 9, 3, 7 the order is 7, 3, 9. Equal ids return 0, so TreeSet treats them as the same
     * element.
     */
    private final class MessageComparator implements Comparator {

        @Override
        public final int compare(Object lhs, Object rhs) {
            Message msg1 = (Message) lhs;
            Message msg2 = (Message) rhs;
            if (msg1.getInternalId().equals(msg2.getInternalId())) {
                return 0;
            } else if (msg1.getInternalId().equals(currentUserId)) {
                return -1;
            } else {
                return msg2.getInternalId().equals(currentUserId) ? 1 : msg1.getInternalId().compareTo(msg2.getInternalId());
            }
        }

    }

}
