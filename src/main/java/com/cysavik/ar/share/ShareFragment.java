/*
 * Shows the user's chatters in a choosable list and sends a prepared AR, geo-AR, photo or video
 * payload to the ones picked. Arguments read in restoreArguments decide which payload fields are
 * filled and how the accept tap is labelled for analytics. On accept the host's ShareCallback gets
 * the first chance to handle the share; if it declines, the presenter sends it, and EventBus
 * message events end the progress state. Select-all, deselect-all and preselection tick through
 * the adapter one row every 25 ms. Those streams live in passes, which is cleared together with
 * the presenter detach and EventBus unregistration in onDestroyView.
 */
package com.cysavik.ar.share;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telrorix.presentation.main.control.ControlPanel;
import com.telrorix.presentation.post_proc.EditorPostProcessingActivity;
import com.telrorix.presentation.post_proc.FinalType;
import com.cysavik.api.ApiResultType;
import com.cysavik.api.exception.ApiException;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.GeoPoint;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.events.Event;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.ActivityHost;
import com.cysavik.ui.activity.CreateNewChatActivity;
import com.cysavik.ui.adapter.chat.Choosable;
import com.cysavik.ui.adapter.chat.ChoosableAdapter;
import com.cysavik.ui.fragment.BaseCreateChatFragment;
import com.cysavik.ui.view.HelveticaTextView;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CustomRuntimeException;

import dagger.android.support.AndroidSupportInjection;

import de.greenrobot.event.EventBus;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.operators.flowable.FlowableInternalHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.reactivestreams.Publisher;

public class ShareFragment extends BaseCreateChatFragment<Chatter, ChoosableAdapter<Chatter>>
        implements View.OnClickListener, ARShareView {

    private View selectAllContainer;
    private CheckBox selectAllBox;

    private TextView nameView;

    @Inject
    public SharePresenter<ARShareView> presenter;


    /**
     * Filled only for "loaded_image", "loaded_video" and "video_ar"; stays null for the other
     * message types.
     */
    private String mediaPath;
    /**
     * Filled only for "ar" and "geo_ar". Handed to the callback and the presenter as it is,
     * including when null.
     */
    private ChatARObject arContent;



    /**
     * Selects which payload fields restoreArguments reads, the FinalType given to the callback and
     * the analytics labels. Null when the argument is absent.
     */
    private String msgType;

    /**
     * True only from a presenter send until the first MessageTimeEvent or MessageErrorEvent. The
     * event handlers ignore events while it is false.
     */
    private boolean awaitingResult;
    /**
     * The hosting context, cast in onAttach; a host that does not implement ShareCallback fails
     * there with a ClassCastException.
     */
    private ShareCallback listener;
    private CreateNewChatActivity.OpenFrom openFrom;
    /**
     * Defaults to 0. Only the value 2 switches video shares to the video analytics labels.
     */
    private int analyticsType;
    /**
     * Read from the arguments only for "geo_ar".
     */
    private GeoPoint geoPoint;
    /**
     * Read from the arguments and passed to the ChoosableAdapter created in attachActivity.
     */
    private boolean multiSelect;



    /**
     * When present, put into titleView by initViews.
     */
    private String initialSearchText;
    /**
     * Ids of other users to check automatically. Reapplied after every showChatters or
     * appendChatters.
     */
    private List<Long> preselectedIds;
    /**
     * Holds the paced selection streams so that onDestroyView can dispose any still ticking.
     */
    private final CompositeDisposable passes = new CompositeDisposable();



    @Override
    public void onAttach(Context context) {
        // Cast before injection and before the base onAttach, so a wrong host fails before any
        // other setup.
        listener = (ShareCallback) context;
        AndroidSupportInjection.inject(this);
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Attached before reloadChats so that the loaded chatters reach this view.
        presenter.attachView(this);

        // Opening from SETTINGS limits the list to favourites; onBackClicked and
        // onErrorDialogDismiss reload with the same flag.
        boolean onlyFavorite = CreateNewChatActivity.OpenFrom.SETTINGS.equals(openFrom);
        presenter.reloadChats(onlyFavorite);

        // greenrobot EventBus rejects a second registration of the same subscriber, hence the
        // isRegistered check.
        if(!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposes running 25 ms selection streams so their callbacks no longer touch views or the
        // adapter.
        passes.clear();
        presenter.detachView();
        if(EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
    }

    /**
     * Left empty because attachActivity creates the adapter instead.
     */
    @Override
    protected void setupAdapter() {

    }

    @Override
    protected void attachActivity() {
        super.attachActivity();
        adapter = new ChoosableAdapter<>(host, false, multiSelect);
    }

    @Override
    public void restoreArguments(Bundle bundle) {
        super.restoreArguments(bundle);

        this.openFrom = (CreateNewChatActivity.OpenFrom) bundle.getSerializable("sdfsfdsdfadk89a8duf");
        // Missing key gives 0, which onClick treats as the image labels for video shares.
        this.analyticsType = bundle.getInt("analytics_type", 0);
        this.msgType = bundle.getString("w98r9w789r78w9e87r21");
        this.multiSelect = bundle.getBoolean("asdfgdfgl;oiuytre26");

        // Optional keys are read only when present, so an absent key leaves the field null rather
        // than overwriting it. The list is an unchecked cast of a Serializable.
        if(bundle.containsKey("fasdhfadsfhiasdf18"))
            this.initialSearchText = bundle.getString("fasdhfadsfhiasdf18");
        if(bundle.containsKey("olmnjfuwysfb"))
            this.preselectedIds = (List<Long>) bundle.getSerializable("olmnjfuwysfb");

        // Without a message type no payload is read, so arContent, geoPoint and mediaPath stay
        // null.
        if(msgType==null) return;

        // Unknown message types read no payload.
        switch (msgType){
            case "geo_ar":
                this.geoPoint = bundle.getParcelable("iorewpjpoerjtiojffig90i30u4t8re");
                this.arContent = bundle.getParcelable("ar_content");
                break;
            case "ar":
                this.arContent = bundle.getParcelable("ar_content");
                break;
            case "loaded_image":
            case "loaded_video":
            case "video_ar":
                this.mediaPath = bundle.getString("dsoifuso0d87fs7d9820");
                break;
        }
    }

    @Override
    public void initViews(View rootView) {
        super.initViews(rootView);

        setupRecycler();

        this.selectAllContainer = rootView.findViewById(R.id.container_select_all);
        selectAllContainer.setOnClickListener(this);
        selectAllContainer.setVisibility(View.GONE);

        this.nameView = (TextView) rootView.findViewById(R.id.name);

        this.selectAllBox = (CheckBox) rootView.findViewById(R.id.add_user_create_chat);

        this.chatHeader.setVisibility(View.GONE);

        this.searchEditText.setHint(R.string.hint_search_value);

        if(initialSearchText!=null) this.titleView.setText(initialSearchText);
    }

    @Override
    protected void onSearchTextChanged(CharSequence text) {
        this.presenter.filterChats(text.toString());
    }


    @Override
    public void initBackButton() {
        super.initBackButton();

        // The toolbar accept item becomes the footer. It starts disabled, and
        // animateViewVisibility re-enables it once chosenUsers is non-empty.
        this.footerView = toolbar.findViewById(R.id.menu_item_accept);
        footerView.setOnClickListener(this);
        toolbar.setContentInsetsAbsolute(0, 0);
        HelveticaTextView titleView=(HelveticaTextView)toolbar.findViewById(com.cysavik.cnsn.R.id.title);
        titleView.setText(getResources().getString(R.string.new_editors_send));
        setFooterEnabled(false);
    }

    @Override
    protected void animateViewVisibility(final boolean visible, final View v) {

        // Footer state is recomputed from chosenUsers on every chip show or hide.
        setFooterEnabled(chosenUsers.size() > 0);
        // Showing animates 0 to 1 and hiding animates 1 to 0, for alpha over 200 ms and for scale
        // over 150 ms.
        final float endValue = visible ? 1.0f : 0.0f;
        final float startValue = 1.0f - endValue;
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator aOver = ObjectAnimator.ofFloat(v, "Alpha", startValue, endValue);
        ObjectAnimator sOverX = ObjectAnimator.ofFloat(v, "scaleX", startValue, endValue);
        ObjectAnimator sOverY = ObjectAnimator.ofFloat(v, "scaleY", startValue, endValue);

        aOver.setDuration(200);
        sOverX.setDuration(150);
        sOverY.setDuration(150);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (visible) {
                    v.setVisibility(View.VISIBLE);
                } else {
                    // pendingRemovals counts chips still in bottomContent but already fading out.
                    // Example: one child whose removal starts gives 1 - 1 = 0, so in mode 3 or 4
                    // the middle panel hides as the last chip starts fading.
                    pendingRemovals++;
                    if (bottomContent.getChildCount() - pendingRemovals == 0 && (mode == 3 || mode == 4)) {
                        hideMiddlePanel();
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!visible) {
                    v.setVisibility(View.GONE);
                    // Removal waits for the end so the fade stays visible; the decrement keeps
                    // pendingRemovals equal to the views still fading.
                    bottomContent.removeView(v);
                    pendingRemovals--;
                }
            }
        });
        animatorSet.play(aOver).with(sOverX).with(sOverY);
        animatorSet.start();

    }

    @Override
    public void doBack() {
        super.doBack();
        // Finishes with the host's own back handling after the base fragment's.
        host.superOnBackPressed();
    }

    private long lastClickTime;
    @Override
    public void onClick(View v) {
        // ignore repeated taps within a second
        if (lastClickTime == 0 || (System.currentTimeMillis() - lastClickTime) > 1000){
            // Recorded before the checks below, so even a tap that does nothing blocks taps for
            // the next second.
            lastClickTime = System.currentTimeMillis();
            switch (v.getId()){
                case R.id.menu_item_accept:
                    // Offline taps only show a network error and nothing is sent.
                    if (!CysavikApp.getInstance().isNetworkConnected()){
                        MessageHelper.showNetworkError();
                        break;
                    }
                    if (chosenUsers.isEmpty()) return;
                    // Stays null for "ar", "geo_ar" or a missing type; only the three media types
                    // map to a FinalType.
                    FinalType finalType = null;
                    if (!TextUtils.isEmpty(msgType)) {
                        switch (msgType) {
                            case "loaded_image":
                                finalType = FinalType.PHOTO;
                                break;
                            case "loaded_video":
                                finalType = FinalType.VIDEO;
                                break;
                            case "video_ar":
                                finalType = FinalType.VIDEO_AR;
                                break;
                        }
                    }
                    // A true result means the host handled the share, and only analytics follow. A
                    // false result falls to the presenter path below.
                    if (listener.onShare(finalType, arContent, chosenUsers, geoPoint, mediaPath)){
                        AppUtils.hideKeyboard(getActivity(), chatHeader.getChatNameEditText());

                        // Analytics are sent only for shares opened from the editor.
                        if(CreateNewChatActivity.OpenFrom.EDITOR.equals(openFrom)){
                            String screenName=null, eventName=null, params=null;
                            switch (msgType) {
                                case "loaded_image":
                                    screenName = "Image share screen";
                                    eventName = "Image shared";
                                    break;
                                case "loaded_video":
                                case "video_ar":
                                    // With analyticsType 2 the event names the shared model, or
                                    // lists the pending animation names when no model is set. Any
                                    // other value records the share as an image with the sticker
                                    // names.
                                    if(analyticsType==2){
                                        screenName = "Video share screen";
                                        eventName = (ControlPanel.sharedModelName != null)? "AR exhibits video shared" : "Video shared";
                                        params = (ControlPanel.sharedModelName != null)? ControlPanel.sharedModelName : ControlPanel.pendingAnimationNames.toString();
                                    } else {
                                        screenName = "Image share screen";
                                        eventName = "Image shared";
                                        params = EditorPostProcessingActivity.Companion.getStickerNames().toString();
                                    }
                                    break;
                                case "geo_ar":
                                    screenName = "AR message mode";
                                    eventName = "AR moishe message shared ";
                                    // Requires at least one model in arContent.
                                    params = arContent.getNonSafeModels().get(0).getAnimations().toString();
                                    break;
                                case "ar":
                                    screenName = "AR message mode";
                                    eventName = "AR message shared";
                                    params = arContent.getNonSafeModels().get(0).getAnimations().toString();
                                    break;
                            }
                            // The event value is the recipient count, e.g. three chosen chatters
                            // give 3L.
                            GoogleAnalyticsTracker.sendEvent(screenName, eventName, params, (long) chosenUsers.size());
                        }
                    } else {
                        // When opened from SETTINGS, a share the callback declines is not sent;
                        // the screen stays as it is.
                        if(CreateNewChatActivity.OpenFrom.SETTINGS.equals(openFrom)) return;

                        // Set before sending so the MessageTimeEvent and MessageErrorEvent
                        // handlers act on the result.
                        awaitingResult = true;
                        progressView.setVisibility(View.VISIBLE);
                        final String mMsgType=msgType;
                        new StringBuilder("send_from ").append(openFrom).append(" mMsgType ").append(msgType);
                        // The message type is passed both as the type and as recycleMsgType.
                        presenter.sendShare(msgType, arContent, chosenUsers, geoPoint, mMsgType);
                    }
                    break;

                case R.id.container_select_all:
                    // The box is flipped first; the branch then follows its new state.
                    setSelectAllChecked(!selectAllBox.isChecked());
                    if (selectAllBox.isChecked()){
                        // Clicks on the row stop until the stream finishes, and
                        // enableSelectAllDelayed restores them 200 ms after doFinally.
                        selectAllContainer.setOnClickListener(null);


                        // Zip pairs each index with a 25 ms tick, so 4 rows are checked at about
                        // 25, 50, 75 and 100 ms. It completes with the range. The ticks arrive off
                        // the main thread, hence observeOn. The size filter drops indices the list
                        // no longer has, and rows already checked are skipped so no chatter is
                        // added twice.
                        passes.add(Flowable.zip(Flowable.range(0, adapter.getItemCount()), Flowable.interval(25L, TimeUnit.MILLISECONDS), ShareFragment::zipIndexWithTick)
                                .observeOn(AndroidSchedulers.mainThread())
                                .filter((Predicate<Integer>) (item) -> item < adapter.getItemCount())
                                .flatMap((Function<Integer, Publisher<Pair<Integer, Choosable>>>) (item)-> Flowable.just(new Pair<>(item, ((ChoosableAdapter)adapter).getItem(item))))
                                .filter((Predicate<Pair<Integer, Choosable>>) pair -> !adapter.isChecked(((Chatter) pair.second).getChatterId()))
                                .doFinally(this::enableSelectAllDelayed)
                                .subscribe((Pair<Integer, Choosable> pair) -> {
                                    // After the filter the row is unchecked, so this toggle always
                                    // checks it.
                                    adapter.setChecked(((Chatter) pair.second).getChatterId(), !adapter.isChecked(((Chatter) pair.second).getChatterId()));
                                    chosenUsers.add((Chatter) pair.second);
                                    // A visible row's checkbox is set directly. An off-screen row
                                    // has no holder, so it is rebound through notifyItemChanged
                                    // and gets a chip without a checkbox.
                                    RecyclerView.ViewHolder holder = contactsList.findViewHolderForAdapterPosition(pair.first);
                                    if(holder==null){
                                        addChosenItem((Chatter) pair.second, null);
                                        adapter.notifyItemChanged(pair.first);
                                    } else {
                                        CheckBox checkBox = (CheckBox) holder.itemView.findViewById(R.id.add_user_create_chat);
                                        addChosenItem((Chatter) pair.second, checkBox);
                                        checkBox.setChecked(true);
                                    }
                                }));
                    } else {
                        selectAllContainer.setOnClickListener(null);

                        // Walks from the last row to the first: with 3 rows the map turns 0, 1, 2
                        // into 2, 1, 0. If the list shrinks, indices below 0 are dropped. Only
                        // checked rows are processed.
                        passes.add(Flowable.zip(Flowable.range(0, adapter.getItemCount()), Flowable.interval(25L, TimeUnit.MILLISECONDS), ShareFragment::keepIndex)
                                .observeOn(AndroidSchedulers.mainThread())
                                .map((Function<Integer, Integer>) (index) -> adapter.getItemCount() - index - 1)
                                .filter((Predicate<Integer>) (item) -> item >= 0)
                                .flatMap((Function<Integer, Publisher<Pair<Integer, Choosable>>>) (item)-> Flowable.just(new Pair<>(item, ((ChoosableAdapter)adapter).getItem(item))))
                                .filter((Predicate<Pair<Integer, Choosable>>) pair -> adapter.isChecked(((Chatter) pair.second).getChatterId()))
                                .doFinally(this::enableSelectAllDelayed)
                                .subscribe((Pair<Integer, Choosable> pair) -> {
                                    RecyclerView.ViewHolder holder = contactsList.findViewHolderForAdapterPosition(pair.first);
                                    if(holder!=null){
                                        CheckBox checkBox = (CheckBox) holder.itemView.findViewById(R.id.add_user_create_chat);
                                        checkBox.setChecked(false);
                                    } else adapter.notifyItemChanged(pair.first);
                                    // The filter passed only checked rows, so this toggle unchecks
                                    // it before the chatter and its chip are removed.
                                    adapter.setChecked(((Chatter) pair.second).getChatterId(), !adapter.isChecked(((Chatter) pair.second).getChatterId()));
                                    chosenUsers.remove(pair.second);
                                    removeChosenItem(((Chatter) pair.second).getChatterId());
                                }));
                    }
                    break;
            }
        }
    }

    /**
     * Zip combiner that keeps the range index; the tick value only paces emission.
     */
    private static Integer keepIndex(Integer integer, Long aLong) throws Exception {
        return integer;
    }

    /**
     * Same combiner as keepIndex, used by the select-all pass.
     */
    private static Integer zipIndexWithTick(Integer integer, Long aLong) throws Exception {
        return integer;
    }


    @Override
    public void showApiError(ApiResultType nonFatalType) {
        // A null type shows nothing.
        if(nonFatalType==null) return;
        switch (nonFatalType){
            case NETWORK_ERROR:
                MessageHelper.showNetworkError();
                break;
            case DB_LOAD_CHAT_LIST_EXCEPTION:
                ActivityHost activity = (ActivityHost) getActivity();
                // No dialog or report once the activity is gone or has saved its state; otherwise
                // the failure is reported before the dialog opens.
                if(activity==null || activity.isSavedInstanceState()) return;
                else CysavikApp.reportNonFatal(new CustomRuntimeException("not load chat list from db"));
                // Both the dialog's back action and its dismissal reload the chats with the same
                // favourites flag.
                CysavikApp.getInstance().showLoggedDialog(activity, R.string.db_error, R.string.db_error_load_chats,
                        this::onBackClicked, this::onErrorDialogDismiss);
                break;
            default:
                MessageHelper.showSomethingWrong();
        }
    }

    @Override
    public boolean hasMore() {
        // Returns true exactly when the adapter displays no items.
        return adapter.isDisplayedEmpty();
    }

    private void onBackClicked(View view) {
        presenter.reloadChats(CreateNewChatActivity.OpenFrom.SETTINGS.equals(openFrom));
    }

    private void onErrorDialogDismiss(DialogInterface dialogInterface) {
        presenter.reloadChats(CreateNewChatActivity.OpenFrom.SETTINGS.equals(openFrom));
    }
    @Override
    public void showChatters(@Nullable List<Chatter> chatters) {
        ((ChoosableAdapter)adapter).setItems(chatters);
        // Each load replaces the items and reapplies preselection; rows already checked are
        // skipped there.
        if(preselectedIds!=null && !preselectedIds.isEmpty()) selectPreselected(preselectedIds);
    }

    @Override
    public void appendChatters(@Nullable List<Chatter> chatters) {
        ((ChoosableAdapter)adapter).setItems(chatters);
        if(preselectedIds!=null && !preselectedIds.isEmpty()) selectPreselected(preselectedIds);
    }


    /**
     * Same paced pass as select-all, but it checks only chatters whose other user's id is in ids.
     * Example: ids [7] with 5 rows checks just the row whose other user has id 7. The select-all
     * row is not clickable until the pass ends.
     */
    private void selectPreselected(List<Long> ids){
        new StringBuilder("select ids ").append(ids.size());
        selectAllContainer.setOnClickListener(null);
        passes.add(Flowable.zip(Flowable.range(0, adapter.getItemCount()), Flowable.interval(25L, TimeUnit.MILLISECONDS), ShareFragment::zipIndexWithDelay)
                .observeOn(AndroidSchedulers.mainThread())
                .filter((Predicate<Integer>) (item) -> item < adapter.getItemCount())
                .flatMap((Function<Integer, Publisher<Pair<Integer, Choosable>>>) (item)-> Flowable.just(new Pair<>(item, ((ChoosableAdapter)adapter).getItem(item))))
                .filter((Predicate<Pair<Integer, Choosable>>) pair -> !adapter.isChecked(((Chatter) pair.second).getChatterId()))
                .doFinally(this::enableSelectAllDelayed)
                .subscribe((Pair<Integer, Choosable> pair) -> {
                    if(ids.contains(((Chatter) pair.second).getOtherUserThrowNonFatalCrash().getId())){
                        adapter.setChecked(((Chatter) pair.second).getChatterId(), !adapter.isChecked(((Chatter) pair.second).getChatterId()));
                        chosenUsers.add((Chatter) pair.second);
                        RecyclerView.ViewHolder holder = contactsList.findViewHolderForAdapterPosition(pair.first);
                        if(holder==null){
                            addChosenItem((Chatter) pair.second, null);
                            adapter.notifyItemChanged(pair.first);
                        } else {
                            CheckBox checkBox = (CheckBox) holder.itemView.findViewById(R.id.add_user_create_chat);
                            addChosenItem((Chatter) pair.second, checkBox);
                            checkBox.setChecked(true);
                        }
                    }
                }));
    }

    @Override
    public void onChosenChanged(){
        // Only disables the footer here; enabling is left to animateViewVisibility.
        if(chosenUsers.size()==0) setFooterEnabled(false);
        syncSelectAllState();
    }

    @Override
    public void onChoosableClicked(View v) {
        super.onChoosableClicked(v);
        // Once as many chatters are chosen as there are rows, the match is checked against the
        // displayed items; otherwise select-all is cleared at once.
        if (chosenUsers.size() >= adapter.getItemCount()){
            syncSelectAllState();
        }
        else {
            setSelectAllChecked(false);
        }
    }

    @Override
    public void onTextChangedHook(CharSequence text) {
        // With no search text, select-all is cleared when the chosen count differs from the
        // displayed count. With a filter, a full check runs only when the chosen count is at least
        // the displayed count.
        if (text.length() == 0){
            if (chosenUsers.size() != adapter.getDisplayedCount()) setSelectAllChecked(false);
        }
        else if (chosenUsers.size() >= adapter.getDisplayedCount()){
            syncSelectAllState();
        }
    }

    @Override
    public void setSelectAllChecked(boolean checked){
        selectAllBox.setChecked(checked);
        // The label follows the box, offering to unselect when it is checked.
        nameView.setText(checked ? getResources().getString(R.string.ar_unselect) : getResources().getString(R.string.ar_select_friends));
    }



    /**
     * Runs synchronously on the calling thread because no scheduler is involved: each displayed
     * index is fully paired before the next is emitted. Counter i grows once per matching chosen
     * chatter. An index that differs from i means an earlier row matched no chosen chatter or more
     * than one, and it ends the stream with an error. Example: displayed [A, B] with chosen [A, B]
     * gives i = 2 and a checked box; chosen [A] leaves i = 1 and an unchecked one.
     */
    private void syncSelectAllState() {
        AtomicInteger i = new AtomicInteger(0);
        Flowable<Integer> indices = Flowable.range(0, adapter.getDisplayedCount())
                .flatMap((Function<Integer, Publisher<Integer>>) (item) -> {
                    if(item!=i.get()){
                        return Flowable.error(new Throwable());
                    }
                    return Flowable.just(item);
                });
        Function<Integer, Iterable<Chatter>> mapper = (index) -> chosenUsers;
        BiFunction<Integer, Chatter, Boolean> resultSelector =
                (item, newItem) -> ((Chatter) ((ChoosableAdapter)adapter).getDisplayedItems().get(item)).getChatterId().equals(newItem.getChatterId());
        // every chosen user is paired with the displayed index and compared by chatter id
        ObjectHelper.requireNonNull(mapper, "mapper is null");
        ObjectHelper.requireNonNull(resultSelector, "resultSelector is null");
        Function<Integer, Publisher<Chatter>> iterableMapper =
                FlowableInternalHelper.flatMapIntoIterable(mapper);
        // Both limits use Flowable's default buffer size; the checks before the flatMap reject
        // null functions and non-positive sizes.
        int maxConcurrency = Flowable.bufferSize();
        int bufferSize = Flowable.bufferSize();
        ObjectHelper.requireNonNull(iterableMapper, "mapper is null");
        ObjectHelper.requireNonNull(resultSelector, "combiner is null");
        ObjectHelper.verifyPositive(maxConcurrency, "maxConcurrency");
        ObjectHelper.verifyPositive(bufferSize, "bufferSize");
        indices.flatMap(FlowableInternalHelper.flatMapWithCombiner(iterableMapper, resultSelector), false, maxConcurrency, bufferSize)
                .map((Function<Boolean, Boolean>) (item) -> {
                    if (item) i.incrementAndGet();
                    return item;
                })
                .doFinally(()->{
                    // Requiring i > 0 keeps an empty list, where 0 equals 0, from showing
                    // select-all as checked.
                    if (i.get() == adapter.getDisplayedCount() && i.get() > 0) setSelectAllChecked(true);
                    else setSelectAllChecked(false);
                })
                .subscribe((Consumer<Boolean>) (item) -> {
                }, (Consumer<Throwable>) (error) -> {
                    // An earlier row without a unique match ends up here and clears the box.
                    setSelectAllChecked(false);
                });
    }

    private void enableSelectAllDelayed() {
        // Row clicks return 200 ms after a selection stream ends, on the main thread.
        Flowable.timer(200L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::enableSelectAll);
    }

    private void enableSelectAll(Long aLong) throws Exception {
        selectAllContainer.setOnClickListener(this);
    }


    /**
     * Zip combiner that keeps the range index for the preselection pass; the tick only paces.
     */
    private static Integer zipIndexWithDelay(Integer integer, Long aLong) throws Exception {
        return integer;
    }

    /**
     * greenrobot EventBus delivers onEventMainThread methods on the main thread. This one ends the
     * wait and hides both this fragment's progress and the host's.
     */
    public void onEventMainThread(Event.MessageTimeEvent event){
        if(!awaitingResult) return;
        awaitingResult = false;
        progressView.setVisibility(View.GONE);
        listener.hideProgress();
    }

    public void onEventMainThread(Event.MessageErrorEvent event){
        if(!awaitingResult) return;
        awaitingResult = false;
        // The 50 ms delay comes before the spinner hides and the error is shown.
        progressView.postDelayed(() -> {
            progressView.setVisibility(View.GONE);
            showError(event.error);
        }, 50);
    }

    @Override
    public void showError(Throwable error) {
        // A throwable that is not an ApiException gets the generic message; an OK result shows
        // nothing. The spinner is hidden in every case.
        ApiException exception = error instanceof ApiException ? (ApiException) error : null;
        if(exception!=null) switch (exception.getApiResultType()){
            case OK:
                break;
            case NETWORK_ERROR:
                MessageHelper.showNetworkError();
                break;
            case NO_IMAGE_ERROR:
                MessageHelper.showStringToastDefault(R.string.photo_has_lost_relevance);
                break;
            default:
                MessageHelper.showNoConnectionError();
                break;
        } else {
            MessageHelper.showSomethingWrong();
        }
        progressView.setVisibility(View.GONE);
    }
    @Override
    public void onShared() {
        // Called when the presenter reports a finished share; it only closes the keyboard.
        AppUtils.hideKeyboard(getActivity(), chatHeader.getChatNameEditText());
    }

}
