/*
 * Feeds a RecyclerView with one list: the headerItems rows first, then displayedItems (phone
 * contacts and users), then users, then an optional footer row. getItemViewType, onBindViewHolder
 * and getHeaderId all subtract headerItems.size() from the position, and they must stay in step
 * with getItemCount. getHeaderId and menuMode choose the sticky section headers, which
 * onBindHeaderViewHolder turns into strings. The Filter narrows allItems into displayedItems by a
 * name or phone prefix, and setItems resets both lists. Row clicks go to headerClickListener,
 * chat-button clicks to itemClickListener, and invite-button clicks to headerClickListener after
 * an analytics event.
 */
package com.cysavik.ui.adapter.blacklist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.cysavik.cnsn.R;
import com.cysavik.database2.PhoneContact;
import com.cysavik.database2.User;
import com.cysavik.listeners.OnItemClickListener;
import com.cysavik.model.blacklist.UserFilter;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.ui.view.MenuItemListener;
import com.cysavik.ui.view.chat.ChatItem;
import com.cysavik.ui.view.chat.contacts.viewholder.ContactInviteViewHolder;
import com.cysavik.ui.view.chat.contacts.viewholder.ContactUserViewHolder;
import com.cysavik.ui.view.chat.contacts.viewholder.FooterViewHolder;
import com.cysavik.ui.view.chat.contacts.viewholder.HeaderViewHolder;
import com.cysavik.ui.view.chat.listitems.ToolbarButtonHolder;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.BaseRecyclerAdapter;
import com.cysavik.util.contacts.ContactSyncer.SyncerHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ContactsAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> implements View.OnClickListener, Filterable, StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder>, UserFilter.Callback {
    /**
     * View types returned by getItemViewType: viewTypeContact for a PhoneContact row, viewTypeNone
     * for any User row, plus viewTypeFooter and viewTypeHeaderAction; onCreateViewHolder builds a
     * bare invite-style holder for any other value, such as viewTypeRecommended.
     */
    private final int viewTypeNone = 0;
    private final int viewTypeContact = 1;
    private final int viewTypeFooter = 2;
    private final int viewTypeHeaderAction = 3;
    private final int viewTypeRecommended = 4;

    private Context context;
    public OnItemClickListener<View> itemClickListener;
    private MenuItemListener listener;
    public OnItemClickListener<View> headerClickListener;
    /** Set by the invite screen for the chat icon of a user row; rows still report clicks through itemClickListener. */
    public View.OnClickListener onItemClickUserChatListener;
    /**
     * Rows placed before all data; each binds itself into a ToolbarButtonHolder and gets header id
     * -1.
     */
    public ArrayList<ChatItem> headerItems;
    /**
     * Rows shown now; the filter replaces this list with its result, while allItems keeps the
     * unfiltered source.
     */
    public ArrayList<Object> displayedItems;
    public ArrayList<Object> allItems;
    /**
     * Data-relative index (header rows not counted) of the last long-pressed user row or the last
     * clicked chat button.
     */
    public int lastPosition;
    /**
     * Picks how holders are built and which header scheme getHeaderId uses: 0 and 7 build special
     * user holders, 0/1, 4 and 5 have their own headers, 5 tags analytics as Recommended, and 0
     * turns off long-press tracking.
     */
    public int menuMode;
    private WeakReference<BaseAppCompatActivity> activityRef;
    /**
     * When true, the footer shows the no-result view instead of the progress indicator;
     * setShowFooter resets it to false.
     */
    public boolean footerHidden;
    /**
     * Adds one row after all data; getItemViewType reports it at data index displayedItems.size()
     * + users.size().
     */
    public boolean showFooter = false;
    public boolean selectable;
    /**
     * Extra users listed after displayedItems; the filter does not touch them.
     */
    public List<? extends User> users;
    public String searchQuery = "";

    private boolean inviteEnabled;

    /**
     * Defaults menuMode to 1, which is the contacts header scheme in getHeaderId, with an empty
     * list and no menu listener.
     */
    public ContactsAdapter(BaseAppCompatActivity pContext) {
        this(pContext, 1);
    }

    public ContactsAdapter(BaseAppCompatActivity pContext, int menuMode) {
        this(pContext, new ArrayList<>(), menuMode, null);
    }

    /**
     * displayedItems and allItems start as the same list, so the first filter runs over exactly
     * what is shown; a null activity is rejected here, before any holder needs it.
     */
    public ContactsAdapter(BaseAppCompatActivity pContext, ArrayList<Object> pData, int pMenuMode, MenuItemListener pListener) {
        super();
        if (pContext == null) {
            throw new IllegalArgumentException("Context may not be null");
        }
        context = pContext;
        // Holders receive this weak reference instead of the activity, so the adapter does not
        // keep the activity reachable.
        this.activityRef = new WeakReference<>(pContext);
        this.displayedItems = pData;
        this.allItems = pData;
        this.menuMode = pMenuMode;
        users = new ArrayList<>();
        listener = pListener;
        headerItems = new ArrayList<>();
    }

    /**
     * Builds one holder per view type; contact and user holders send row clicks to onClick, and
     * their extra buttons to onInviteClick or onContactClick.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        new StringBuilder("onCreateViewHolder pViewType ").append(viewType).append(" menu ").append(menuMode);

        if (viewType == viewTypeContact) {
            ContactInviteViewHolder viewHolder = new ContactInviteViewHolder(this.activityRef,
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item_user, parent, false));
            viewHolder.setClickListener(this);
            viewHolder.inviteClickListener = this::onInviteClick;
            return viewHolder;
        } else if (viewType == viewTypeNone) {
            ContactUserViewHolder viewHolder;
            // menuMode 0 builds a holder with no mode; 7 also passes the activity, which is null
            // once the reference is cleared; any other mode passes just the mode.
            if (menuMode == 0) {
                viewHolder = new ContactUserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item_user, parent, false), listener);
            } else if (menuMode == 7) {
                viewHolder = new ContactUserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item_user, parent, false), menuMode, listener, activityRef.get());
            } else {
                viewHolder = new ContactUserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item_user, parent, false), menuMode, listener);
            }
            viewHolder.setClickListener(this);
            viewHolder.chatContainer.setOnClickListener(this::onContactClick);
            return viewHolder;
        } else if (viewType == viewTypeFooter) {
            return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_search_footer, parent, false));
        } else if (viewType == viewTypeHeaderAction) {
            return new ToolbarButtonHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.drawable_action_item, parent, false));
        } else {
            return new ContactInviteViewHolder(this.activityRef, LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item_user, parent, false));
        }
    }

    /**
     * Invite-button handler: while inviteEnabled, it sends an analytics event whose label depends
     * on a stored boolean flag, then forwards the view; with no headerClickListener nothing
     * happens, not even the event.
     */
    private void onInviteClick(View v) {
        if (headerClickListener != null) {
            if (inviteEnabled) {
                if (TinyDbWrap.TinyDbHolder.getInstance().getBoolean("lkfjglkdj2glklksgj5986", false)) {
                    GoogleAnalyticsTracker.sendEvent("Invite", "Invited", "sms");
                } else {
                    GoogleAnalyticsTracker.sendEvent("Invite", "Invited no contacts", "sms");
                }
            }
            headerClickListener.onItemClick(v);
        }
    }

    private void onContactClick(View v) {
        if (itemClickListener != null) {
            if (v.getTag() instanceof User) {
                int positionItem = displayedItems.indexOf(v.getTag());
                // indexOf gives -1 for a user that is not in displayedItems, for example one from
                // users, so lastPosition keeps its old value.
                if (positionItem > 0) lastPosition = positionItem;
            }
            itemClickListener.onItemClick(v);
        }
    }

    /**
     * Removes the long-click listener that onBindViewHolder adds in non-zero modes, so a reused
     * holder does not report the old row's position.
     */
    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (menuMode != 0) holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    /**
     * Sorts the adapter position into a header row, the footer or a data item, in the same order
     * getItemViewType uses.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header rows bind only into a ToolbarButtonHolder; any other holder at those positions
        // falls through to the data path.
        if (position < headerItems.size() && holder instanceof ToolbarButtonHolder) {
            headerItems.get(position).bind(holder);
            return;
        }
        // From here on, position counts data rows only; with 2 header rows, adapter position 5
        // becomes 3.
        position -= headerItems.size();

        if (holder instanceof FooterViewHolder) {
            if (footerHidden) {
                FooterViewHolder viewHolder = (FooterViewHolder) holder;
                viewHolder.progressFooter.setVisibility(View.GONE);
                viewHolder.noResult.setVisibility(View.VISIBLE);
            } else {
                FooterViewHolder viewHolder = (FooterViewHolder) holder;
                viewHolder.progressFooter.setVisibility(View.VISIBLE);
                viewHolder.noResult.setVisibility(View.GONE);
            }
            return;
        }

        Object data;
        // displayedItems fill the first data rows and users the next ones; with 3 displayed items
        // and 2 users, data position 4 binds users.get(1), and any position past that binds
        // nothing.
        if (position < displayedItems.size()) {
            data = displayedItems.get(position);
        } else if (position < displayedItems.size() + users.size()) {
            data = users.get(position - displayedItems.size());
        } else {
            return;
        }
        // Both the holder type and the data type are checked, so a mismatched pair stays unbound.
        if (holder instanceof ContactInviteViewHolder && data instanceof PhoneContact) {
            ContactInviteViewHolder viewHolder = (ContactInviteViewHolder) holder;
            PhoneContact item = (PhoneContact) data;
            viewHolder.inviteContainer.setTag(item);
            viewHolder.inviteButton.setTag(item);

            String firstPhone = item.getDisplay_name();
            viewHolder.displayName.setText(firstPhone);
            // The second line shows the first phone number unless it equals the display name
            // (ignoring case); otherwise it is cleared, so a reused holder keeps no stale text.
            if (item.getPhoneArray() != null && item.getPhoneArray().size() > 0 && !item.getPhoneArray().get(0).equalsIgnoreCase(firstPhone)) {
                viewHolder.secondLine.setText(item.getPhoneArray().get(0));
            } else {
                viewHolder.secondLine.setText("");
            }

            // A contact marked true in the syncer's map shows the chat icon and hides the invite
            // button; a missing or false entry, or no map at all, shows the invite button.
            if (SyncerHolder.getInstance().contactSynced != null && SyncerHolder.getInstance().contactSynced.get(item.getId()) != null && SyncerHolder.getInstance().contactSynced.get(item.getId())) {
                viewHolder.chatIcon.setVisibility(View.VISIBLE);
                viewHolder.inviteContainer.setVisibility(View.GONE);
            } else {
                viewHolder.chatIcon.setVisibility(View.GONE);
                viewHolder.inviteContainer.setVisibility(View.VISIBLE);
            }

            viewHolder.contactItem.setTag(item);
            viewHolder.avatar.setVisibility(View.GONE);
            // The avatar is hidden, so the row is indented 24dp on its start side: right padding
            // in a right-to-left locale, left padding otherwise.
            if (AppUtils.isRtlLocale()) {
                viewHolder.contactItem.setPadding(0, 0, AppUtils.dpToPx(24, viewHolder.activityRef.get()), 0);
            } else {
                viewHolder.contactItem.setPadding(AppUtils.dpToPx(24, viewHolder.activityRef.get()), 0, 0, 0);
            }
        } else if (holder instanceof ContactUserViewHolder && data instanceof User) {
            // Captures the data-relative position for the long-click listener; onViewRecycled
            // removes it again in the same modes.
            final int lastPosition = position;
            if (menuMode != 0) {
                holder.itemView.setOnLongClickListener(v -> onContactLongClick(lastPosition, v));
            }
            ((ContactUserViewHolder) holder).bind((User) data, menuMode);
        }
    }

    /**
     * Header rows come first; the footer index only exists while showFooter adds one row to
     * getItemCount.
     */
    @Override
    public final int getItemViewType(int position) {
        if (position < headerItems.size()) return viewTypeHeaderAction;
        position -= headerItems.size();

        // position is relative to the data here, header items are already skipped
        if (position == displayedItems.size() + users.size()) {
            return viewTypeFooter;
        } else if (position >= displayedItems.size()) {
            return viewTypeNone;
        } else if (displayedItems.get(position) instanceof PhoneContact) {
            return viewTypeContact;
        } else if (displayedItems.get(position) instanceof User) {
            return viewTypeNone;
        }

        // An item in displayedItems that is neither a PhoneContact nor a User has no view type and
        // throws.
        throw new IllegalArgumentException("Unknown type of data");
    }

    /**
     * Returns a header id from 0 to 4, which the header-binding method maps to a string, or -1
     * (no section header) for the header rows.
     */
    @Override
    public final long getHeaderId(int position) {
        if (position < headerItems.size()) return -1;
        position -= headerItems.size();

        // menuMode 4: displayed items go under header 1 and later rows under header 4.
        if (menuMode == 4) {
            if (position < displayedItems.size()) {
                return 1;
            } else return 4;
        }
        // Modes 0 and 1 group phone contacts by getUser_rel_id: a value above -1 gives header 2,
        // otherwise 1; displayedItems [contact with id 5, contact with id -1] give 2, then 1.
        if (menuMode == 1 || menuMode == 0) {
            while (true) {
                // Past displayedItems, users get header 4; with no users, the position steps back
                // to the last displayed item so the footer shares its header, and with nothing
                // displayed the header is 2.
                if (position >= displayedItems.size()) {
                    if (displayedItems.size() == 0) {
                        return users.size() > 0 ? 4 : 2;
                    }
                    if (users.size() > 0) return 4;
                    position--;
                    continue;
                }

                Object data = displayedItems.get(position);
                if (data instanceof PhoneContact)
                    if (((PhoneContact) data).getUser_rel_id() > -1) {
                        return 2;
                    } else
                        return 1;
                // A User in displayedItems leaves the loop and falls through to header 0.
                break;
            }
        }
        // menuMode 5: displayed items go under header 3 and later rows under header 4.
        if (menuMode == 5) {
            if (position >= displayedItems.size()) {
                return 4;
            } else return 3;
        }
        return 0;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_contacts_header, parent, false);
        return new HeaderViewHolder(view);
    }

    @Override
    public final void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Recomputes the header id for the row the sticky header sits above; an id outside 0 to 4
        // leaves the header text unchanged.
        long header_id = getHeaderId(position);
        if (header_id == 0) {
            ((HeaderViewHolder) holder).setHeaderText(context.getString(R.string.cysavik_header));
        } else if (header_id == 1) {
            ((HeaderViewHolder) holder).setHeaderText(context.getString(R.string.global_search_addcontacts_screen_grey_ltl_txt));
        } else if (header_id == 2) {
            ((HeaderViewHolder) holder).setHeaderText(context.getString(R.string.contacts_header));
        } else if (header_id == 3) {
            ((HeaderViewHolder) holder).setHeaderText(context.getString(R.string.recommended_header));
        } else if (header_id == 4) {
            ((HeaderViewHolder) holder).setHeaderText(context.getString(R.string.global_search_search_results_screen_text2));
        }
    }

    @Override
    public final int getItemCount() {
        // Must stay in step with the position arithmetic in getItemViewType and onBindViewHolder.
        int items = headerItems.size() + displayedItems.size() + users.size();

        return showFooter ? items + 1 : items;
    }

    /**
     * Row-click handler for contact and user holders: forwards the view and, for a row tagged with
     * a User, sends a Contacts analytics event labelled Recommended in menuMode 5 and Friend
     * otherwise.
     */
    @Override
    public final void onClick(final View v) {
        if (headerClickListener != null) {
            final boolean recommended = menuMode == 5;
            headerClickListener.onItemClick(v);
            if (v.getTag() instanceof User) {
                GoogleAnalyticsTracker.sendEvent("Contacts", "Open chat", recommended ? "Recommended" : "Friend");
            }
        }
    }

    @Override
    public final Filter getFilter() {
        // A new Filter is built on each call; as with android.widget.Filter, performFiltering runs
        // on a worker thread and publishResults on the main thread.
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A result is kept only if every item in it still belongs to allItems, so results
                // computed before setItems swapped in another list are dropped.
                if (results.values != null && ContactsAdapter.this.allItems.containsAll((ArrayList<Object>) results.values)) {
                    new StringBuilder("in publish result1").append(describeState());
                    // The result replaces displayedItems unless it is an empty match for an empty
                    // query over a non-empty source; in that one case the current rows stay.
                    if (ContactsAdapter.this.allItems.size() <= 0 || constraint.length() != 0 || ((ArrayList<Object>) results.values).size() != 0)
                        displayedItems = (ArrayList<Object>) results.values;
                    new StringBuilder("in publish result1").append(describeState());
                    notifyDataSetChanged();
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults result = new FilterResults();
                ArrayList<Object> values = new ArrayList<>();
                final String patern = constraint.toString().toLowerCase();
                for (int i = 0; i < ContactsAdapter.this.allItems.size(); i++) {
                    if (ContactsAdapter.this.allItems.get(i) instanceof PhoneContact) {
                        if (AppUtils.containsWordStartingWith(((PhoneContact) ContactsAdapter.this.allItems.get(i)).getDisplay_name(), patern)) {
                            values.add(ContactsAdapter.this.allItems.get(i));
                        } else {
                            if (((PhoneContact) ContactsAdapter.this.allItems.get(i)).getPhoneArray() != null) {
                                // only the first phone number is matched
                                Iterator<String> phones = ((PhoneContact) ContactsAdapter.this.allItems.get(i)).getPhoneArray().iterator();
                                if (phones.hasNext()) {
                                    String aData = phones.next();
                                    if (aData != null && aData.toLowerCase().startsWith(patern)) {
                                        values.add(ContactsAdapter.this.allItems.get(i));
                                    }
                                }
                            }
                        }
                    } else if (ContactsAdapter.this.allItems.get(i) instanceof User) {
                        User user_ = (User) ContactsAdapter.this.allItems.get(i);
                        String name_ = User.getName(user_);
                        String server_ = User.getServerName(user_);
                        // The server name is added only when it differs from the name, so a word
                        // of either one can match; name Ann with server work is searched as "Ann
                        // work".
                        if (!name_.equals(server_)) name_ += " " + server_;
                        if (AppUtils.containsWordStartingWith(name_, patern)) {
                            values.add(ContactsAdapter.this.allItems.get(i));
                        }
                    }
                }

                result.count = values.size();
                result.values = values;

                return result;
            }
        };
    }

    /** The contacts shown; setting them makes them the filter's source too. */
    public final ArrayList<Object> getItems() {
        return displayedItems;
    }

    /**
     * Points both lists at the same new list without notifying, so callers must call
     * notifyDataSetChanged or run the filter afterwards.
     */
    public final void setItems(ArrayList<Object> items) {
        allItems = items;
        displayedItems = items;
    }

    /**
     * Resets footerHidden so a newly shown footer starts with the progress view, then redraws.
     */
    public final void setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
        footerHidden = false;
        notifyDataSetChanged();
    }

    /**
     * Sizes of allItems and displayedItems, as text for log messages.
     */
    public final String describeState() {
        StringBuilder sb = new StringBuilder();
        sb.append("mFull=").append(allItems.size());
        sb.append(", mData=").append(displayedItems.size());
        return sb.toString();
    }

    /**
     * Clears the weak reference shared with the holders, so their activityRef.get() returns null
     * afterwards.
     */
    public final void clearActivityRef() {
        if (activityRef != null) activityRef.clear();
    }

    /**
     * Returns false, so the long click is not consumed and any other long-click handling on the
     * view still runs.
     */
    private boolean onContactLongClick(int position, View v) {
        lastPosition = position;
        return false;
    }
}
