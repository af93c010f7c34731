/*
 * Feeds a RecyclerView with chat messages from a ChatMessageList plus one trailing footer row, and
 * supplies day headers for a sticky-header decoration. Each adapter position below messages.size()
 * maps to a message. The position equal to the size is the footer: getMessage returns null there
 * and onBindViewHolder only sets the footer height. onCreateViewHolder picks a layout and holder
 * class by view type and gives every holder the same click handler and date-header tracker, while
 * each bind records the row's measured height for sumHeightsBetween. Download progress is kept per
 * position in progressMap and read back on the next bind, so the progress and update methods end
 * by notifying the changed position.
 */
package com.cysavik.ui.adapter.chat;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.cysavik.app.CysavikApp;
import com.cysavik.ar.game.ArContent;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ARMediaAttach;
import com.cysavik.database2.Message;
import com.cysavik.database2.Sticker;
import com.cysavik.database2.User;
import com.cysavik.listeners.OnItemDownloadListener;
import com.cysavik.exception.FatalException;
import com.cysavik.model.chat.MessageStatusMarker;
import com.cysavik.ui.helper.ChatSelectionListener;
import com.cysavik.ui.adapter.listeners.MessageUserListener;
import com.cysavik.ui.view.chat.animation.MessageInfoAnimator;
import com.cysavik.ui.view.chat.bubble.ActionMessageViewHolder;
import com.cysavik.ui.view.chat.bubble.ArMessageViewHolder;
import com.cysavik.ui.view.chat.bubble.CallMessageViewHolder;
import com.cysavik.ui.view.chat.bubble.FooterViewHolder;
import com.cysavik.ui.view.chat.bubble.ImageViewHolder;
import com.cysavik.ui.view.chat.bubble.IncomeAudioMessageViewHolder;
import com.cysavik.ui.view.chat.bubble.IncomeUserViewHolder;
import com.cysavik.ui.view.chat.bubble.InfoTextViewHolder;
import com.cysavik.ui.view.chat.bubble.IncomingImageHolder;
import com.cysavik.ui.view.chat.bubble.IncomingTextViewHolder;
import com.cysavik.ui.view.chat.bubble.MessageViewHolder;
import com.cysavik.ui.view.chat.bubble.OutgoingAudioMessageViewHolder;
import com.cysavik.ui.view.chat.bubble.OutgoingImageHolder;
import com.cysavik.ui.view.chat.bubble.OutgoingTextViewHolder;
import com.cysavik.ui.view.chat.bubble.OutgoingUserViewHolder;
import com.cysavik.ui.view.chat.bubble.PlainStickerViewHolder;
import com.cysavik.ui.view.chat.bubble.PositionedStickerTextViewHolder;
import com.cysavik.ui.view.chat.bubble.PositionedStickerViewHolder;
import com.cysavik.ui.view.chat.bubble.ReceivedAudioMessageViewHolder;
import com.cysavik.ui.view.chat.bubble.SentAudioMessageViewHolder;
import com.cysavik.ui.view.chat.bubble.SeparatorViewHolder;
import com.cysavik.ui.view.chat.bubble.StickerTextViewHolder;
import com.cysavik.ui.view.chat.bubble.TextMessageViewHolder;
import com.cysavik.ui.view.chat.bubble.UnknownMessageViewHolder;
import com.cysavik.ui.view.chat.bubble.VideoViewHolder;
import com.cysavik.ui.view.chat.messagetype.BaseMessageViewHolder;
import com.cysavik.ui.view.chat.messagetype.MessageViewTypes;
import com.cysavik.util.BaseRecyclerAdapter;
import com.cysavik.util.ChatMessageList;
import com.cysavik.util.CustomRuntimeException;
import com.cysavik.util.TimeFormatter;
import com.cysavik.util.chat.VoiceMessagePlayer;
import com.cysavik.util.selection.ActionModeListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;

/**
 * Адаптер для заполнения списка сообщений
 */

public final class ChatMessageAdapter extends BaseRecyclerAdapter implements com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
{
    /**
     * Backing list shared with the caller; addMessage and insertMessageSorted change it in place.
     */
    public final ChatMessageList messages;
    public final Context context;
    /**
     * Passed into every message holder created in onCreateViewHolder.
     */
    private final ActionModeListener clickHandler;
    /**
     * Read only when sticker-type holders are created in onCreateViewHolder; assigning it later
     * does not reach holders that already exist.
     */
    public OnItemDownloadListener<Sticker> stickerSource;
    /**
     * Read only when video, audio and AR holders are created; holders created before it is
     * assigned keep the old value.
     */
    public OnItemDownloadListener<Message> messageSource;
    /**
     * Index of the selected row, or -1 for none; bind receives true only for the row at this
     * position.
     */
    public int selectedPosition;

    /**
     * Sticker views of sticker-type holders are added to this set when those holders are created,
     * so it should be assigned before the first rows are built.
     */
    public Set<WeakReference<ChatSelectionListener>> weakListeners;

    /**
     * Set on every holder at the end of onCreateViewHolder, so it must be assigned before rows are
     * created to reach them.
     */
    public MessageUserListener listener;

    /**
     * Per-owner flags keyed by owner_rel_id; a true entry expands that owner's messages on bind,
     * and absent ids count as false.
     */
    public LongSparseArray<Boolean> userStatuses;

    /**
     * Pixel height written into the footer row's layout params on bind.
     */
    public int footerHeight;
    /**
     * Passed unchanged to every message bind.
     */
    public boolean showProgress;
    /**
     * Passed to setHighlighted on every bound message holder; being a boxed Boolean it may be
     * null.
     */
    public Boolean userStatus;
    /**
     * Maps an adapter position to its download progress; bind reads it with -1 when the position
     * has no entry. Entries are keyed by position, not by message.
     */
    private SparseIntArray progressMap;
    /**
     * Measured height of each bound row by position, filled in onBindViewHolder and read by
     * sumHeightsBetween; positions never bound have no entry.
     */
    private final SparseIntArray itemHeights = new SparseIntArray();

    /**
     * Passed only to the holders for view types 24 and 25.
     */
    private boolean useSmallLayout;
    /**
     * Passed to setLoading on each bound holder.
     */
    public boolean showAuthorName;
    /**
     * One tracker shared by every holder created here; each bind sets its position to the last
     * message index, and updateDateHeaders resets it to -1.
     */
    private MessageInfoAnimator.PositionTracker<MessageViewHolder> dateHeaderTracker = new MessageInfoAnimator.PositionTracker<>();
    /**
     * Height in pixels of the default display, read once in the constructor.
     */
    public final int screenHeight;


    /**
     * Status changes from MessageStatusMarker are applied to the items loaded at this point only;
     * messages added later through this adapter are not passed through it.
     */
    public ChatMessageAdapter(Context context, ChatMessageList messages, ActionModeListener clickHandler, boolean useSmallLayout)
    {
        this.context = context;
        this.messages = messages;
        this.useSmallLayout = useSmallLayout;
        //  apply the known status changes to the loaded messages
        MessageStatusMarker.getInstance().applyStatusChanges(this.messages.items);
        selectedPosition = -1;
        this.clickHandler = clickHandler;
        userStatuses = new LongSparseArray<>();

        //  get screen height
        final WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        this.screenHeight = size.y;
        progressMap = new SparseIntArray();

    }

    /**
     * Binds either the footer or a message. For the footer, getMessage returns null, the holder is
     * cast to FooterViewHolder and only its height is set, so the view type at that position must
     * produce a FooterViewHolder. For a message, the grouping, highlight, expansion and loading
     * flags are pushed to the holder before bind. The row is then measured and its height stored
     * for sumHeightsBetween.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        final BaseMessageViewHolder baseHolder = (BaseMessageViewHolder) holder;

        final Message item = getMessage(position);
        if (item == null)
        {
            final FooterViewHolder footerViewHolder = (FooterViewHolder) baseHolder;
            int height = footerHeight;
            footerViewHolder.footerView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) footerViewHolder.footerView.getLayoutParams();
            layoutParams.height = height;
            footerViewHolder.footerView.setLayoutParams(layoutParams);
            return;
        }
        // Attaches the database callbacks to the item before the owner lookup in isFirstInGroup
        // and the bind below read from it.
        item.__setDaoSession(CacheDatabase2.getCallbacks());
        // The isFirstInGroup result is what setSelected receives.
        baseHolder.setSelected(isFirstInGroup(item, position));
        baseHolder.setHighlighted(userStatus);
        // The shared tracker always holds the last message index, but only the holder bound at
        // that index is given it; e.g. with 5 messages the row at position 4 receives the tracker
        // holding 4.
        dateHeaderTracker.position = messages.size() - 1;
        if (position == messages.size() - 1)
        {
            baseHolder.setPositionTracker(dateHeaderTracker);
        }
        // A null map is only reported; the expression below then leaves every non-tutor message
        // not expanded.
        if (userStatuses == null)
        {
            CysavikApp.reportNonFatal(new FatalException("userStatus == null"));
        }
        // Tutor messages are always expanded; others use their owner's entry in userStatuses,
        // which defaults to false.
        boolean expanded = item.isTutor() || userStatuses != null && userStatuses.get(item.getOwner_rel_id(), false);
        baseHolder.setExpanded(expanded);
        baseHolder.setLoading(showAuthorName);


        baseHolder.message = item;
        baseHolder.bind(item, progressMap.get(position, -1), showProgress, position == selectedPosition);
        // Measuring with an unspecified spec gives the row's natural height regardless of the
        // parent's size, and that value is what itemHeights stores.
        baseHolder.itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        itemHeights.put(position, baseHolder.itemView.getMeasuredHeight());

    }

    /**
     * Groups rows by day for the sticky header decoration: the id is TimeFormatter's day timestamp
     * for the message's current-timezone time. Out-of-range positions are clamped, so the footer
     * at messages.size() shares the last message's header; e.g. with 3 messages position 3 becomes
     * 2.
     */
    @Override
    public long getHeaderId(int position)
    {
        if (position >= messages.size())
        {
            position = messages.size() - 1;
        }
        if (position < 0)
        {
            position = 0;
        }
        return TimeFormatter.getInstance().getLastDayTimestamp(messages.get(position).getCurrentTimezoneTimestamp());
    }

    /**
     * Every header uses the same date layout and SeparatorViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(final ViewGroup parent)
    {
        View v = LayoutInflater.from(context).inflate(R.layout.view_date_header, parent, false);
        return new SeparatorViewHolder(v);
    }

    /**
     * Shows the formatted day of the message at the position; the footer position is moved back
     * one so it reads the last message, matching getHeaderId.
     */
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder vh, int position)
    {
        final SeparatorViewHolder separatorViewHolder = (SeparatorViewHolder) vh;
        if (position == messages.size())
        {
            position--;
        }
        long date = messages.get(position).getCurrentTimezoneTimestamp();

        date = TimeFormatter.getInstance().getLastDayTimestamp(date);
        // A day timestamp under 10000 is reported as non-fatal with the message's id, timestamps,
        // text and chat, and the header text is still set.
        if (date < 10000)
        {
            CysavikApp.reportNonFatal(new CustomRuntimeException("date header is 01-01-1970! id=" + messages.get(position).getId() + ", t_stamp=" +
                messages.get(position).getNotNullTimestamp() + ", cr_time=" + messages.get(position).getTimestamp() + ", text=" +
                messages.get(position).getText() + ", chat=" + messages.get(position).getChat()));
        }
        // Formats the day with the locale from the current resources configuration.
        separatorViewHolder.setText(TimeFormatter.getInstance().getDate(date, this.context.getResources().getConfiguration().locale));
    }


    /**
     * One row per message plus the footer, but no footer for an empty list: 0 messages give 0
     * rows, 4 messages give 5.
     */
    @Override
    public int getItemCount()
    {
        if (messages.size() == 0)
        {
            return 0;
        }
        return messages.size() + 1;
    }

    /**
     * Returns null for the footer position and any other out-of-range index; onBindViewHolder
     * relies on this null to recognise the footer.
     */
    public Message getMessage(int position)
    {
        if (position >= messages.size() || position < 0)
        {
            return null;
        }
        return messages.get(position);
    }

    /**
     * Stable ids come from the message's internal id; the footer, or any position at or beyond
     * messages.size(), gets -1.
     */
    @Override
    public long getItemId(int position)
    {
        if (position < messages.size())
        {
            return messages.get(position).getInternalId();
        } else
        {
            return -1;
        }
    }

    /**
     * At the footer position this passes null to MessageViewTypes.getViewType.
     */
    @Override
    public int getItemViewType(int position)
    {
        return MessageViewTypes.getViewType(getMessage(position));
    }

    /**
     * Returns true when a message starts a new run. This happens when there is no previous
     * message, or when the owner cannot be loaded from the database (prev is then forced to null).
     * It is also true when the previous message has type system or call or view type 17, when the
     * two owners differ, or when their non-null timestamps are 900000 or more apart. E.g. the same
     * owner at 1000000 and 1899999 stays grouped, while 1900000 starts a new run.
     */
    public boolean isFirstInGroup(Message current, int position)
    {
        User user = current.obtainOwnerFromDb();
        Message prev = (position > 0 && user != null) ? getMessage(position - 1) : null;

        return prev == null || "system".equalsIgnoreCase(prev.getType()) || "call".equalsIgnoreCase(prev.getType()) || 17 == MessageViewTypes.getViewType(prev)
            || !prev.getOwner_rel_id().equals(current.getOwner_rel_id()) || Math.abs(prev.getNotNullTimestamp() - current.getNotNullTimestamp()) >= 900000;
    }


    /**
     * Static; it only pauses the shared VoiceMessagePlayer and touches no adapter state.
     */
    public static void clearChatCache()
    {
        VoiceMessagePlayer.getInstance().onPause();
    }

    /**
     * Inserts a message at a list index. Positions at or past the end append to messages.items
     * after ChatMessageList.ensureLoaded, bypassing insert; earlier positions go through
     * messages.insert. Nothing is notified unless notifyDataSetChanged is true, in which case the
     * insertion is announced at the given position and updateDateHeaders re-binds a neighbouring
     * row. It always returns true and does not check for duplicates.
     */
    public  boolean addMessage(Message item, int position, boolean notifyDataSetChanged)
    {
        if(position >= messages.size()){
            ChatMessageList.ensureLoaded();
            messages.items.add(item);
        }else {
            messages.insert(position, item);
        }
        if (notifyDataSetChanged)
        {
            notifyItemInsertedSafely(position);
            updateDateHeaders();
        }
        return true;
    }

    /**
     * Inserts only when the list does not already contain the message, so a repeated call changes
     * nothing.
     */
    private void addIfMissing(Message myMessage, int position)
    {
        if(messages.contains(myMessage)) return;
        messages.insert(position,  myMessage);
    }


    public int indexOf(Message message)
    {
        return messages.indexOf(message);
    }
    /**
     * Linear scan comparing internal ids with Long.equals; internalId must be non-null, and null
     * is returned when nothing matches.
     */
    public Message findByInternalId(Long internalId)
    {
        for(Message message : messages){
            if(internalId.equals(message.getInternalId())){
                return message;
            }
        }
        return null;
    }

    /**
     * With merge true and an existing map, each entry of values is copied in, overwriting the same
     * ids and keeping the others. Otherwise the map is replaced by values itself, so later changes
     * to that object show up here. No rows are notified.
     */
    public void setUserStatuses(LongSparseArray<Boolean> values, boolean merge)
    {
        if (merge && this.userStatuses != null)
        {
            for (int i = 0; i < values.size(); i++)
            {
                long id = values.keyAt(i);
                this.userStatuses.put(id, values.get(id));
            }
        } else
        {
            this.userStatuses = values;
        }
    }

    /**
     * Stores the height and, when there are messages, re-binds the footer row at index
     * messages.size().
     */
    public void setFooterHeight(int footerHeight)
    {
        this.footerHeight = footerHeight;
        if (messages.size() > 0)
        {
            notifyItemChanged(messages.size());
        }
    }

    /**
     * Sums the recorded heights of rows strictly between the two positions, given in either order,
     * and skips positions never bound. E.g. between 6 and 2 it adds positions 3, 4 and 5. Adjacent
     * positions, or no recorded heights yet, give 0.
     */
    public int sumHeightsBetween(int position1, int position2)
    {
        if (itemHeights.size() == 0)
        {
            return 0;
        }
        int start = Math.min(position1, position2);
        int end = Math.max(position1, position2);
        int result = 0;

        int count = 0;
        for (int index = start + 1; index < end; index++)
        {
            if (itemHeights.get(index, -1) != -1)
            {
                result += itemHeights.get(index);
                count++;
            }
        }
        if (count > 0)
        {
            return result;
        }
        return 0;

    }

    /**
     * Inserts a message by timestamp without notifying the RecyclerView, returning false if the
     * list already contains it. Otherwise any entry whose timestamp equals the item's client
     * creation time is removed first. The item then goes before the first message with a strictly
     * greater non-null timestamp, so ties land after existing messages; e.g. timestamps 10, 20, 30
     * and a new 20 give index 2. With no later message it is appended.
     */
    public boolean insertMessageSorted(Message item)
    {
        if (messages.contains(item))
        {
            return false;
        }
        int myMessagePosition = findMyMessagePosition(item);
        if (myMessagePosition != -1)
        {
            messages.removeAt(myMessagePosition);
        }
        for (int i = 0; i < messages.size(); i++)
            if (messages.get(i).getNotNullTimestamp() > (item.getNotNullTimestamp()))
            {
                addIfMissing(item, i);
                return true;
            }
        addIfMissing(item, messages.size());
        return true;
    }

    /**
     * Scans messages.items after ensureLoaded for the first entry whose timestamp equals the
     * client creation time, and returns -1 if there is none.
     */
    private int findMyMessagePosition(Message myMessage)
    {
        ChatMessageList.ensureLoaded();
        for (int j = 0; j < messages.items.size(); j++)
            if (myMessage.getClientCreationTime() == messages.items.get(j).getTimestamp())
            {
                return j;
            }
        return -1;
    }

    /**
     * Resets the shared tracker to -1 and re-binds index getItemCount() - 3, which is the
     * second-to-last message because the footer is counted. E.g. 5 messages give 6 rows and
     * position 3. With fewer than two messages nothing is notified. Any later bind sets the
     * tracker back to the last index.
     */
    public void updateDateHeaders()
    {
        dateHeaderTracker.position = -1;
        if (getItemCount() > 2)
        {
            notifyItemChangedSafely(getItemCount() - 3);
        }
    }

    /**
     * Hides progress on every message showing this sticker, with progress 0.
     */
    public void hideStickerProgress(Sticker sticker)
    {
        updateStickerProgress(sticker, false, 0);
    }

    public void showMessageProgress(Message message, int progress)
    {
        updateMessageProgress(message, true, progress);
    }

    public void hideMessageProgress(Message message)
    {
        updateMessageProgress(message, false, 0);
    }

    /**
     * Re-binds the row equal to the message, passing it as the change payload, and returns its
     * position. An absent message, or any exception from lookup or notify, yields -1.
     */
    public int updateMessage(Message message)
    {
        try
        {
            int position = indexOfMessage(message);
            if (position != -1)
            {
                notifyItemChanged(position, message);
            }
            return position;
        } catch (Exception ignored)
        {
        }
        return -1;
    }

    /**
     * Linear search using Message.equals; the first match wins.
     */
    private int indexOfMessage(Message message)
    {
        for (int i = 0; i < messages.size(); i++)
        {
            if (messages.get(i).equals(message))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds every message whose sticker has the same server id and applies the progress to each
     * one. Matches are collected in a first pass, and their positions are looked up again in a
     * second. The DAO callbacks are attached to each message before getSticker is read.
     */
    public void updateStickerProgress(Sticker sticker, boolean showProgress, int progress)
    {
        ArrayList<Message> targetMessages = new ArrayList<>();

        for(Message currentMessage: messages){
            currentMessage.__setDaoSession(CacheDatabase2.getCallbacks());
            if(currentMessage.getSticker()!=null && currentMessage.getSticker().getServer_id().equals(sticker.getServer_id())){
                targetMessages.add(currentMessage);
            }
        }
        for(Message message: targetMessages){
            int position=indexOfMessage(message);
            if(position >= 0){
                applyProgress(message, position, showProgress, progress);
            }
        }
    }

    /**
     * Looks up the message by equals. When hiding progress it first refreshes the stored copy. AR
     * messages are not refreshed: their video attachments instead get the original path copied
     * from the passed message, matched by media index, so both media lists must line up by index.
     * A failure there is reported as non-fatal and the progress is still hidden.
     */
    public void updateMessageProgress(Message message, boolean showProgress, int progress)
    {
        int position = indexOfMessage(message);
        if (position >= 0)
        {
            if (!showProgress)
            {
                try{
                    Message updateMessage = messages.get(position);
                    if (message.isAR()){
                        for(int i = 0; i < updateMessage.getAr_object().getMedia().size(); i++){
                            ARMediaAttach proto = updateMessage.getAr_object().getMedia().get(i);
                            if(proto.getType().equals(ArContent.Type.VIDEO.toString())){
                                proto.getVideo().setOriginal_path(message.getAr_object().getMedia().get(i).getVideo().getOriginal_path());
                            }
                        }
                    }else{
                        updateMessage.refresh();
                    }
                }catch (Exception e){
                    CysavikApp.reportNonFatal(e);
                }
            }
            applyProgress(message, position, showProgress, progress);
        }
    }

    /**
     * Sticker messages get their progress status set on the passed message first. The value is
     * then stored under the position, or the entry is removed, and the row is re-bound with the
     * message as payload so bind reads the map back. A failing notify is ignored.
     */
    private void applyProgress(Message message, int position, boolean showProgress, int progress)
    {
        if(message.isSticker()){
            message.getSticker().setProgressStatus(showProgress?Sticker.ProgressStatus.SHOW: Sticker.ProgressStatus.HIDE);
        }
        if (showProgress)
        {
            progressMap.put(position, progress);
        } else
        {
            progressMap.delete(position);
        }
        try
        {
            notifyItemChanged(position, message);
        } catch (Exception ignored)
        {
        }
    }

    /**
     * Builds the holder for a view type. Fields are copied to locals and read only here, so
     * stickerSource, messageSource, weakListeners and listener assigned after a holder exists do
     * not reach it. Sticker-based types register their sticker view into weakListeners, and video,
     * audio and AR types receive messageSource. Any type not listed gets the unknown-message
     * layout. Every holder gets listener last.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final BaseMessageViewHolder holder;
        final Context context = this.context;
        final ActionModeListener clickHandler = this.clickHandler;
        final MessageInfoAnimator.PositionTracker<MessageViewHolder> dateHeaderPosition = dateHeaderTracker;
        final Set<WeakReference<ChatSelectionListener>> weakListeners = this.weakListeners;
        final boolean isSynthesizedLayout = this.useSmallLayout;
        final OnItemDownloadListener<Sticker> stickerSource = this.stickerSource;
        final OnItemDownloadListener<Message> messageSource = this.messageSource;

        if (viewType == 1)
        {
            View view = LayoutInflater.from(context).inflate(R.layout.item_sticker_msg_mine, parent, false);
            PositionedStickerViewHolder stickerViewHolder = new PositionedStickerViewHolder(context, view, clickHandler, dateHeaderPosition);
            stickerViewHolder.setItemDownloadListener(stickerSource);
            MessageViewTypes.addStickerView(weakListeners, stickerViewHolder.getListsStickerView());
            holder = stickerViewHolder;
        } else if (viewType == 2)
        {
            View v = LayoutInflater.from(context).inflate(R.layout.item_sticker_msg_income, parent, false);
            PlainStickerViewHolder plainStickerViewHolder = new PlainStickerViewHolder(context, v, clickHandler, dateHeaderPosition);
            plainStickerViewHolder.setItemDownloadListener(stickerSource);
            MessageViewTypes.addStickerView(weakListeners, plainStickerViewHolder.getListsStickerView());
            holder = plainStickerViewHolder;
        } else if (viewType == 4)
        {
            View v = LayoutInflater.from(context).inflate(R.layout.item_image_msg_income, parent, false);
            holder = new IncomingImageHolder(context, v, clickHandler, dateHeaderPosition);
        } else if (viewType == 3)
        {
            View v = LayoutInflater.from(context).inflate(R.layout.item_image_msg_mine, parent, false);
            holder = new OutgoingImageHolder(context, v, clickHandler, dateHeaderPosition);
        } else if (viewType == 5)
        {
            View v = LayoutInflater.from(context).inflate(R.layout.item_text_msg_mine, parent, false);
            holder = new OutgoingTextViewHolder(context, v, clickHandler, dateHeaderPosition);
        } else if (viewType == 6)
        {
            View v = LayoutInflater.from(context).inflate(R.layout.item_text_msg_income, parent, false);
            holder = new IncomingTextViewHolder(context, v, clickHandler, dateHeaderPosition);
        } else if (viewType == 9)
        {
            View v = LayoutInflater.from(context).inflate(R.layout.item_video_msg_mine, parent, false);
            holder = new VideoViewHolder(context, v, clickHandler, dateHeaderPosition, messageSource);
        } else if (viewType == 10)
        {
            View v = LayoutInflater.from(context).inflate(R.layout.item_video_msg_income, parent, false);
            holder = new ImageViewHolder(context, v, clickHandler, dateHeaderPosition, messageSource);
        } else if (viewType == 7)
        {
            View view = LayoutInflater.from(context).inflate(R.layout.item_audio_msg_mine, parent, false);
            OutgoingAudioMessageViewHolder audioMessageViewHolder = new OutgoingAudioMessageViewHolder(context, view, clickHandler, dateHeaderPosition, messageSource);
            // Both audio holder types tag their root view with the holder's hash code under
            // id_audio_holder.
            view.setTag(R.id.id_audio_holder,audioMessageViewHolder.hashCode());
            holder = audioMessageViewHolder;
        } else if (viewType == 8)
        {
            View view = LayoutInflater.from(context).inflate(R.layout.item_audio_msg_income, parent, false);
            IncomeAudioMessageViewHolder audioMessageViewHolder = new IncomeAudioMessageViewHolder(context, view, clickHandler, dateHeaderPosition, messageSource);
            view.setTag(R.id.id_audio_holder,audioMessageViewHolder.hashCode());
            holder = audioMessageViewHolder;
        } else if (viewType == 15)
        {
            View view = LayoutInflater.from(context).inflate(R.layout.view_chat_footer, parent, false);
            holder = new FooterViewHolder(view);
        } else if (viewType == 16)
        {
            View view = LayoutInflater.from(context).inflate(R.layout.view_system_message, parent, false);
            holder = new InfoTextViewHolder(view);
        } else if(viewType == 21 || viewType == 27)
        {
            View view = LayoutInflater.from(context).inflate(R.layout.view_call, parent, false);
            holder = new CallMessageViewHolder(context, clickHandler, view);
        } else if (viewType == 18)
        {
            View v = LayoutInflater.from(context).inflate(R.layout.item_user_msg_mine, parent, false);
            holder = new OutgoingUserViewHolder(context, v, clickHandler, dateHeaderPosition);
        } else if (viewType == 19)
        {
            View v = LayoutInflater.from(context).inflate(R.layout.item_user_msg_income, parent, false);
            holder = new IncomeUserViewHolder(context, v, clickHandler, dateHeaderPosition);
        } else if (viewType == 20)
        {
            View v = LayoutInflater.from(context).inflate(R.layout.item_profile_incentive, parent, false);
            holder = new TextMessageViewHolder(context, v, clickHandler, dateHeaderPosition);
        } else if (viewType == 22)
        {
            View view = LayoutInflater.from(context).inflate(R.layout.item_sticker_text_mine, parent, false);
            PositionedStickerTextViewHolder stickerTextViewHolder = new PositionedStickerTextViewHolder(context, view, clickHandler, dateHeaderPosition);
            stickerTextViewHolder.setItemDownloadListener(stickerSource);
            MessageViewTypes.addStickerView(weakListeners, stickerTextViewHolder.getListsStickerView());
            holder = stickerTextViewHolder;
        } else if (viewType == 23)
        {
            View v = LayoutInflater.from(context).inflate(R.layout.item_sticker_text_income, parent, false);
            StickerTextViewHolder stickerTextViewHolder = new StickerTextViewHolder(context, v, clickHandler, dateHeaderPosition);
            stickerTextViewHolder.setItemDownloadListener(stickerSource);
            MessageViewTypes.addStickerView(weakListeners, stickerTextViewHolder.getListsStickerView());
            holder = stickerTextViewHolder;
        } else if (viewType == 24)
        {
            View v = LayoutInflater.from(context).inflate(R.layout.item_sticker_audio_mine, parent, false);
            // Only types 24 and 25 receive useSmallLayout.
            ReceivedAudioMessageViewHolder stickerReceivedAudioViewHolder = new ReceivedAudioMessageViewHolder(context, v, clickHandler, dateHeaderPosition, isSynthesizedLayout);
            stickerReceivedAudioViewHolder.setItemDownloadListener(stickerSource);
            MessageViewTypes.addStickerView(weakListeners, stickerReceivedAudioViewHolder.getListsStickerView());
            holder = stickerReceivedAudioViewHolder;
        } else if (viewType == 25)
        {
            View v = LayoutInflater.from(context).inflate(R.layout.item_sticker_audio_income, parent, false);
            SentAudioMessageViewHolder stickerSentAudioViewHolder = new SentAudioMessageViewHolder(context, v, clickHandler, dateHeaderPosition, isSynthesizedLayout);
            stickerSentAudioViewHolder.setItemDownloadListener(stickerSource);
            MessageViewTypes.addStickerView(weakListeners, stickerSentAudioViewHolder.getListsStickerView());
            holder = stickerSentAudioViewHolder;
        } else if(viewType == 26){
            View v=LayoutInflater.from(context).inflate(R.layout.item_profile_incentive, parent, false);
            holder=new ActionMessageViewHolder(context,v,clickHandler,dateHeaderPosition);
        }else if (viewType==28){
            View v=LayoutInflater.from(context).inflate(R.layout.item_ar_mine, parent,false);
            holder=new ArMessageViewHolder(context, v, clickHandler, dateHeaderPosition, messageSource);
        }else if(viewType==29){
            View v=LayoutInflater.from(context).inflate(R.layout.item_ar_income, parent,false);
            holder=new ArMessageViewHolder(context, v, clickHandler, dateHeaderPosition, messageSource);
        }else if (viewType==30){
            View v=LayoutInflater.from(context).inflate(R.layout.item_geo_ar_mine, parent,false);
            holder=new ArMessageViewHolder(context, v, clickHandler, dateHeaderPosition, messageSource);
        }else if(viewType==31){
            View v=LayoutInflater.from(context).inflate(R.layout.item_geo_ar_income, parent,false);
            holder=new ArMessageViewHolder(context, v, clickHandler, dateHeaderPosition, messageSource);
        }else
        {
            View view = LayoutInflater.from(context).inflate(R.layout.view_unknown_message, parent, false);
            holder = new UnknownMessageViewHolder(view);
        }
        holder.setListener(listener);
        return holder;
    }

}
