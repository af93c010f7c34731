/*
 * Runs an editor screen that switches between a camera panel and an image panel. The camera panel
 * has a horizontal list of animations and a record button. The image panel has stickers, a taken
 * photo and a draggable sticker overlay. The selected state of changeEditorButton is the mode:
 * unselected is camera mode and selected is image mode, and onChangeEditorClick flips it while
 * sliding the panels. The injected presenter is shared in both directions: the fragment sets its
 * router and view, reads its flags and download handle, and tears it down in onDestroyView, while
 * the presenter calls back through the StickerEditorView methods. Keyboard changes lift the image
 * panel and the sticker overlay, and performMotionEvent tells the host pager which touches to
 * take.
 */
package com.pribelio.presentation.onlineeditor;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrorix.presentation.post_proc.stickers.StickersContainer;
import com.cysavik.app.CysavikApp;
import com.cysavik.basemvp.Navigator;
import com.cysavik.cnsn.R;
import com.cysavik.database1.Animation;
import com.cysavik.database1.StickerPack;
import com.cysavik.listeners.OnItemDownloadListener;
import com.cysavik.service.download.DownloadClient;
import com.cysavik.service.download.exception.LowMemoryException;
import com.cysavik.service.download.tasks.StickerPackDownloadTask;
import com.cysavik.snapbutton.SnaapRecordBtn;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.fragment.AttachmentsFragment;
import com.cysavik.ui.overlay.camera.DragStickerFragment;
import com.cysavik.ui.helper.TouchInterceptBlocker;
import com.cysavik.ui.view.FlashBtn;
import com.cysavik.ui.view.NestedScrollViewPager;
import com.cysavik.ui.view.chat.attachments.stickersearch.StickerSearchFragment;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ProgressObserver;
import com.cysavik.util.animation.AnimationListenerAdapter;
import com.cysavik.util.animation.AnimatorEndListener;
import com.cysavik.util.animation.AnimatorStateListener;
import com.cysavik.util.animation.HeightAnimation;
import com.pribelio.presentation.BaseEditorActivity;
import com.pribelio.presentation.ImageEditorPresenter;
import com.pribelio.presentation.contract.StickerEditorView;
import com.pribelio.presentation.imageeditor.OldImageEditorActivity;
import com.pribelio.presentation.view.StickerViewHolder;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.support.AndroidSupportInjection;
import dagger.android.support.HasSupportFragmentInjector;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

import javax.inject.Inject;

import static com.cysavik.util.AppUtils.setEnabledWithAlpha;

@RequiresApi(18)
public class OnlineEditorFragment extends AttachmentsFragment implements NestedScrollViewPager.ViewBoundListener, StickerEditorView, HasSupportFragmentInjector {

    @Inject public ImageEditorPresenter presenter;
    @Inject public DispatchingAndroidInjector<Fragment> childFragmentInjector;
    View controlContainerShadow;
    StickersContainer imageControlPanel;
    View onlineControlPanel;
    public FlashBtn flashButton;
    private DragStickerFragment stickerOverlay;
    private View overlayContainer;
    /**
     * True from the start of a panel switch until the incoming panel's slide ends; while true,
     * further switch requests are ignored.
     */
    boolean animating;
    @Inject DownloadClient stickerDownloadManager;
    private Runnable fadeInRunnable;
    /**
     * Kept in a final field so that the same instance can be cancelled with removeCallbacks on the
     * main handler.
     */
    private final Runnable searchShownRunnable = this::onSearchShown;
    private RecyclerView effectsRecycler;
    /**
     * Scratch array reused for every getLocationOnScreen call in performMotionEvent, so no array
     * is allocated per touch.
     */
    private int[] locationBuffer;
    public ImageEditorPresenter.ImageEditorView photoRecorder;
    private TextView comingSoonText;
    private ObjectAnimator translationAnimator;
    private SnaapRecordBtn recordButton;
    private boolean isPrerecording;
    /**
     * Minus one means not yet computed; onKeyboardHeightChanged fills it in the first time, and
     * updateKeyboardHeight resets it when pendingReposition is set.
     */
    private int savedStickerTopMargin = -1;
    private RecyclerView.OnItemTouchListener touchListener;
    private ImageView changeHeroImage;
    /**
     * Copies the current value of photoRecorder into the presenter; it runs in onAttach, right
     * after injection has made presenter non-null.
     */
    private Runnable syncRunnable = () -> presenter.view = photoRecorder;
    private View changeHeroView;
    private View.OnClickListener onClickListener;
    private View editorBottomBar;
    private View topPanel;
    /**
     * Cached from the host in onViewCreated and returned unchanged by getWindowHeight.
     */
    private int panelHeight;
    private View hostBottomBar;
    private View changeEditorButton;
    private View changeEditorView;
    private TextView changeEditorText;
    private ImageView photoView;
    private View takePhotoButton;
    private TextView anotherClipText;
    private View switchCameraButton;
    /**
     * Pixel height given to the image panel, computed once in onCreateView from the display size.
     */
    private int controllerHeight;
    private StickerAdapter adapter;
    private View nextButton;
    /**
     * Non-null while a taken photo is shown; it then blocks pager touches, and a press on the
     * record button clears it instead of taking a new one.
     */
    private Bitmap photoBitmap;
    /**
     * Flash enabled state saved when a photo disables the flash, so clearing the photo can restore
     * it; it stays false until the first photo arrives.
     */
    private boolean flashWasEnabled;
    /**
     * Once set by resetStickerPosition, each keyboard hide forgets the saved sticker margin and
     * each keyboard show computes it again.
     */
    private boolean pendingReposition;
    private OnlineEditorHost host;
    private CompositeDisposable disposables;
    /**
     * Bottom margin of the panels, subtracted from their heights throughout the switch and
     * keyboard layout math.
     */
    private int bricksMargin;

    @Override
    public void onAttach(Context context) {
        // Dagger requires support fragments to inject before calling super.onAttach, and
        // syncRunnable reads the injected presenter right after. The cast below throws
        // ClassCastException if the context does not implement OnlineEditorHost.
        AndroidSupportInjection.inject(this);
        super.onAttach(context);
        syncRunnable.run();
        host = (OnlineEditorHost) context;
    }

    @Override
    public AndroidInjector<Fragment> supportFragmentInjector() {
        return childFragmentInjector;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set, or getArguments() returns null and this line throws; a missing
        // key reads as false, which means the normal image flow rather than prerecording.
        isPrerecording = getArguments().getBoolean("editor_type");
        locationBuffer = new int[2];
        touchListener = new TouchInterceptBlocker();
        disposables = new CompositeDisposable();
        // onPause only removes pending posts of this runnable from the fragment's view; it is
        // never posted here.
        fadeInRunnable = OnlineEditorFragment.this::onSearchHidden;
    }

    private void onSearchHidden() {
        topPanel.animate().alpha(1.0f);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_control_panel, container, false);
        presenter.router = (Navigator) getActivity();
        controlContainerShadow = view.findViewById(R.id.control_container_shadow);
        onlineControlPanel = view.findViewById(R.id.online_control_panel);
        imageControlPanel = (StickersContainer) view.findViewById(R.id.image_control_panel);
        imageControlPanel.setPackOnItemDownloadListener(new OnItemDownloadListener() {
            @Override
            public void onItemDownload(Object item) {
                onStickerPackClick((StickerPack) item);
            }
        });

        editorBottomBar = view.findViewById(R.id.editor_bottom_bar);
        overlayContainer = view.findViewById(R.id.container);
        final int windowHeight = getResources().getDisplayMetrics().heightPixels;
        final int windowWidth = getResources().getDisplayMetrics().widthPixels;

        final int scaleControllerSize = getResources().getDimensionPixelSize(R.dimen.editor_bottom_bar);
        bricksMargin = getResources().getDimensionPixelSize(R.dimen.editor_controller_bricks_margin);

        // This is the height left under a square as wide as the screen and the bottom bar, plus
        // the margin. Example: 1920 high, 1080 wide, bar 144 and margin 24 give 1920 - 1080 - 144
        // + 24 = 720.
        controllerHeight = windowHeight - windowWidth - scaleControllerSize + bricksMargin;
        imageControlPanel.getLayoutParams().height = controllerHeight;
        imageControlPanel.setFragmentManager(getChildFragmentManager());

        photoView = (ImageView) view.findViewById(R.id.photo);

        topPanel = view.findViewById(R.id.top_panel);

        anotherClipText = (TextView) view.findViewById(R.id.another_clip_text);

        adapter = new StickerAdapter();
        // A tap on an animation cell goes through onAnimationClick to presenter.selectAnimation.
        adapter.listener = this::onAnimationClick;

        effectsRecycler = (RecyclerView) view.findViewById(R.id.effects_recycler);
        effectsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        effectsRecycler.setHasFixedSize(true);
        adapter.setHasStableIds(true);
        effectsRecycler.setAdapter(adapter);
        ((SimpleItemAnimator) effectsRecycler.getItemAnimator()).setSupportsChangeAnimations(false);

        Activity activity = getActivity();
        // The hosting activity must be a BaseEditorActivity; its progress view is shown and hidden
        // as the record and sharing state changes.
        hostBottomBar = ((BaseEditorActivity) activity).getProgressView();

        takePhotoButton = view.findViewById(R.id.takePhoto);

        recordButton = (SnaapRecordBtn) view.findViewById(R.id.record_btn);
        recordButton.setRecordListener(new SnaapRecordBtn.RecordListener() {
            @Override
            public void onTakePhoto() {

            }

            // Camera mode: with permission it marks an animation as selected, turns on the stop
            // label and starts recording on the presenter's view; without permission it resets the
            // record UI. Image mode: it clears the current photo or takes a new one. It returns
            // true in every case.
            @Override
            public boolean canStartRecord() {
                if (isCameraMode()) {
                    if (host.checkCameraPermission()) {
                        if (presenter.view != null) {
                            presenter.animationSelected = true;
                            presenter.getMvpView().setSaveEnabled(true);
                            presenter.view.startRecording();
                        }
                    } else {
                        stopRecordingUi();
                    }
                } else {
                    if (photoBitmap != null) {
                        presenter.clearPhoto();
                    } else {
                        presenter.takePhoto();
                    }
                }
                return true;
            }

            @Override
            public void onRecordStop(boolean canceled) {
                if (isCameraMode()) {
                    final boolean finish = presenter.animationSelected;
                    adapter.setDisabled(false);
                    hostBottomBar.setVisibility(View.VISIBLE);
                    presenter.cancelDownload(false);
                } else {
                    if (photoBitmap != null) {
                        presenter.clearPhoto();
                    } else {
                        presenter.takePhoto();
                    }
                }
            }
        });

        changeEditorView = view.findViewById(R.id.change_editor_view);
        // Switching between panels starts disabled.
        setEnabledWithAlpha(changeEditorView, false);
        changeEditorText = (TextView) view.findViewById(R.id.change_editor_text);
        changeEditorText.setVisibility(View.GONE);

        changeEditorButton = view.findViewById(R.id.change_editor_btn);
        changeEditorButton.setVisibility(View.INVISIBLE);

        changeEditorView.setOnClickListener(v -> onChangeEditorClick(v));

        // photoBitmap lives on across view recreation, so a photo kept from an earlier view
        // selects the another_shot prompt.
        if (isPrerecording) {
            anotherClipText.setText(getString(R.string.prerecording_bot));
        } else if (photoBitmap != null) {
            anotherClipText.setText(getString(R.string.another_shot));
        } else {
            anotherClipText.setText(getString(R.string.online_editor_best_shot));
        }

        changeHeroView = view.findViewById(R.id.change_hero);
        changeHeroImage = (ImageView) view.findViewById(R.id.change_hero_img);
        comingSoonText = (TextView) view.findViewById(R.id.coming_soon);
        changeHeroImage.setClickable(false);
        if (isPrerecording) {
            comingSoonText.setVisibility(View.GONE);
            changeHeroImage.setVisibility(View.GONE);
        }

        onClickListener = this::onPickImageClick;

        setEnabledWithAlpha(changeHeroView, false);

        view.findViewById(R.id.editor_close).setOnClickListener(this::onCloseClick);

        flashButton = (FlashBtn) view.findViewById(R.id.editor_flash);
        flashButton.setStayUpForeverMode(true);

        switchCameraButton = view.findViewById(R.id.editor_switch_camera);
        switchCameraButton.setOnClickListener(this::onSwitchCameraClick);

        nextButton = view.findViewById(R.id.editor_next);
        nextButton.setOnClickListener(this::onNextClick);
        setEnabledWithAlpha(nextButton, false);

        // The shadow's height comes from whichever panel the layout leaves visible, minus the
        // margin.
        controlContainerShadow.getLayoutParams().height = onlineControlPanel.getVisibility() == View.VISIBLE ?
                getResources().getDimensionPixelSize(R.dimen.online_editor_controller) - bricksMargin :
                getResources().getDimensionPixelSize(R.dimen.image_editor_controller) - bricksMargin;
        // Drops any overlay left in the child fragment manager, so the switch below creates a new
        // one.
        removeOverlayFragment();

        // Prerecording stays on the camera panel; otherwise the screen switches to the image panel
        // at once, with zero durations, and shows the first sticker once it is ready.
        if (!isPrerecording) {
            toggleEditorViewInstant(true);
            imageControlPanel.showInitialStickerWhenReady();
        }
        return view;
    }

    private void onAnimationClick(Animation filter) {
        new StringBuilder().append("click ").append(filter.getPreview());
        presenter.selectAnimation(filter);
    }

    private void toggleEditorViewInstant(boolean isFirstStart) {
        onChangeEditorClick(null, isFirstStart);
    }

    private void onChangeEditorClick(View view) {
        onChangeEditorClick(view, false);
    }

    /**
     * Does nothing while a switch is animating or while an animation is selected for recording.
     * Otherwise it stops the camera and aborts any animation download before swapping the panels.
     */
    private void onChangeEditorClick(View view, boolean instant) {
        new StringBuilder().append("changeEditorView onClick! ").append(changeEditorButton.isSelected());
        if (animating) {
            return;
        }
        if (presenter.animationSelected) {
            return;
        }
        if (presenter.view != null) {
            presenter.view.stopCamera();
        }
        if (presenter.downloadDisposable != null && !presenter.downloadDisposable.isDisposed()) {
            presenter.downloadDisposable.dispose();
            presenter.getMvpView().hideLoading();
        }

        // Selected means leaving image mode: the photo, overlay and keyboard offset are reset.
        // Otherwise a new DragStickerFragment overlay is placed in the container and camera
        // permission is checked; the result of that check is not used here.
        if (changeEditorButton.isSelected()) {
            presenter.clearPhoto();
            removeOverlayFragment();
            resetStickerPosition();
        } else {
            Bundle bundle = new Bundle();
            // The overlay gets the top panel height in pixels, read from its layout params, since
            // on first start this runs from onCreateView, before topPanel has been laid out.
            bundle.putInt("top_offset", topPanel.getLayoutParams().height);
            stickerOverlay = (DragStickerFragment) DragStickerFragment.instantiate(getActivity(), DragStickerFragment.class.getName(), bundle);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.container, stickerOverlay, stickerOverlay.getClass().getSimpleName())
                    .commit();
            host.checkCameraPermission();
        }
        // Every label and control update up to the final setSelected reads the old mode, so each
        // one picks the value for the mode being entered.
        changeEditorText.setText(getString(changeEditorButton.isSelected() ? R.string.imageeditor_button :
                                                   R.string.online_editor));

        anotherClipText.setText(getString(changeEditorButton.isSelected() ? R.string.prerecording_bot :
                                                  R.string.online_editor_best_shot));
        recordButton.setSimpleClickable(!changeEditorButton.isSelected());

        boolean fromImageToOnline = changeEditorButton.isSelected();
        animating = true;

        final View outgoing = fromImageToOnline ? imageControlPanel : onlineControlPanel;
        final View incoming = fromImageToOnline ? onlineControlPanel : imageControlPanel;

        // Before layout both heights are 0, so both become minus the margin and the start falls
        // back to controllerHeight. Example: controllerHeight 720 and margin 24 start the shadow
        // at 696, animating to -24.
        int startHeight = incoming.getHeight() - bricksMargin;
        int endHeight = outgoing.getHeight() - bricksMargin;
        if (startHeight == endHeight) {
            startHeight = controllerHeight - bricksMargin;
        }

        // The steps run in order: the outgoing panel slides left by its own width, then hides and
        // starts the shadow height animation. When that ends, the incoming panel slides in from
        // the right, and the end of that slide clears animating.
        final HeightAnimation heightAnimation = new HeightAnimation(controlContainerShadow, startHeight, endHeight);
        heightAnimation.setDuration(instant ? 0 : 150L);

        final ObjectAnimator outgoingAnimator = ObjectAnimator.ofFloat(outgoing, "translationX", new float[]{0, -outgoing.getWidth()});
        final ObjectAnimator incomingAnimator = ObjectAnimator.ofFloat(incoming, "translationX", new float[]{incoming.getWidth(), 0});

        outgoingAnimator.setDuration(instant ? 0 : 150L);
        incomingAnimator.setDuration(instant ? 0 : 120L);

        outgoingAnimator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                outgoing.setVisibility(View.INVISIBLE);
                controlContainerShadow.startAnimation(heightAnimation);
            }
        });

        incomingAnimator.addListener(new AnimatorStateListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                incoming.setVisibility(View.VISIBLE);
                // The first sticker is shown again only when the image panel is the one coming in.
                if (incoming != onlineControlPanel) {
                    imageControlPanel.showInitialSticker();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }
        });

        heightAnimation.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(android.view.animation.Animation animation) {
                incomingAnimator.start();
            }
        });

        outgoingAnimator.start();

        // The hero image becomes a gallery picker only when entering image mode; on leaving, its
        // listener is removed.
        changeHeroImage.setSelected(!changeEditorButton.isSelected());
        changeHeroImage.setClickable(!changeEditorButton.isSelected());
        changeHeroImage.setOnClickListener(changeHeroImage.isSelected() ? onClickListener : null);
        setEnabledWithAlpha(changeHeroView, !changeEditorButton.isSelected());
        comingSoonText.setText(getString(changeEditorButton.isSelected() ? R.string.change_hero :
                                                 R.string.online_editor_gallery));
        changeEditorButton.setSelected(!changeEditorButton.isSelected());
    }

    private void onPickImageClick(View v) {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");
        try {
            // Started from the activity, so the picked image is delivered to the activity's
            // onActivityResult rather than this fragment's. The catch turns a missing gallery app
            // into a toast.
            getActivity().startActivityForResult(galleryIntent, 11037);
        } catch (ActivityNotFoundException e) {
            MessageHelper.showStringToast(R.string.no_appropriate_apps, 1);
        }
    }

    private void onCloseClick(View view) {
        getActivity().onBackPressed();
    }

    private void onSwitchCameraClick(View view) {
        presenter.view.switchCamera();
        // Asks the flash button to refresh its state 1000 ms after the camera switch.
        flashButton.refreshDelayed(1000L);
    }

    /**
     * Reached only when a photo is set, since the next button is enabled only then. It sends the
     * photo together with the first sticker's data, left and top position, and width to the
     * presenter.
     */
    private void onNextClick(View view) {
        OldImageEditorActivity.Request req = new OldImageEditorActivity.Request();
        req.sticker = stickerOverlay.getFirstStickerData();
        req.leftMargin = stickerOverlay.getFirstStickerLeft();
        req.topMargin = stickerOverlay.getFirstStickerTop();
        req.width = stickerOverlay.getFirstStickerWidth();
        presenter.processPhoto(photoBitmap, req);
    }

    private void removeOverlayFragment() {
        // Falls back to a tag lookup so that an overlay restored by the fragment manager after
        // recreation is also found and removed.
        if (stickerOverlay == null) {
            stickerOverlay = (DragStickerFragment) getChildFragmentManager().findFragmentByTag(DragStickerFragment.class.getSimpleName());
        }
        if (stickerOverlay != null) {
            // Uses commitAllowingStateLoss because this also runs from onDestroyView, which can
            // come after state is saved, when commit would throw IllegalStateException.
            getChildFragmentManager().beginTransaction().remove(stickerOverlay).commitAllowingStateLoss();
            stickerOverlay = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter gets this fragment as its editor view only after the view exists, so its
        // callbacks can touch the views found in onCreateView.
        presenter.attachEditorView(this);
        panelHeight = host.getWindowHeight();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the flash to off and rebinds the animation cells so their stored progress values
        // are shown again.
        flashButton.setCurrentState(FlashBtn.FlashState.OFF);
        adapter.notifyDataSetChanged();
        if (imageControlPanel.getVisibility() == View.VISIBLE) {
            imageControlPanel.resumeStickers();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen ends any recording, hides the bottom bar and cancels downloads;
        // onPause does the same, so both paths are covered.
        stopRecordingUi();
        host.onSearchHidden();
    }

    private void stopRecordingUi() {
        final boolean finish = presenter.animationSelected;
        hostBottomBar.setVisibility(View.GONE);
        recordButton.stopRecording(true, false);
        presenter.cancelDownload(true);
    }

    public final boolean isCameraMode() {
        return !changeEditorButton.isSelected();
    }

    @Override
    public void onPause() {
        super.onPause();

        View fragmentView = getView();
        if (fragmentView != null) {
            fragmentView.removeCallbacks(fadeInRunnable);
        }
        stopRecordingUi();
        host.onSearchHidden();
        imageControlPanel.pauseStickers();
    }

    @Override
    public void onDestroyView() {
        // Undoes onCreateView and onViewCreated: it removes the overlay, cancels the pending
        // search post, drops this fragment's downloads, and clears the presenter's router,
        // subscriptions, repositories, event bus registration and view. It also empties the holder
        // map so no progress update reaches a dead view.
        super.onDestroyView();
        removeOverlayFragment();
        CysavikApp.getInstance().mainHandler.removeCallbacks(searchShownRunnable);
        disposables.clear();
        presenter.router = null;
        presenter.disposables.clear();
        presenter.filterRepository.dispose();
        if (presenter.photoRepository != null) {
            presenter.photoRepository.dispose();
        }
        if (presenter.downloadDisposable != null && !presenter.downloadDisposable.isDisposed()) {
            presenter.downloadDisposable.dispose();
        }
        presenter.animationRepository.dispose();
        if (presenter.eventBus.isRegistered(presenter)) {
            presenter.eventBus.unregister(presenter);
        }
        presenter.detachView();
        adapter.boundHolders.clear();
        imageControlPanel.removeStickersFragment();
        recordButton.setRecordListener(null);
        flashButton.setFlashController(null);
        stickerOverlay = null;
    }

    @Override
    public final void onKeyboardHeightChanged(int oldHeight, int newHeight) {
        // Only reacts while the sticker search pack is selected. A rise lifts the panel and, if
        // needed, the overlay; a fall to zero calls updateKeyboardHeight to slide them back.
        if (imageControlPanel.isSearchPackSelected()) {
            if (newHeight > 0) {
                if (stickerOverlay != null) {
                    // Offsets are keyboard height minus the bottom bar. Example: old 0, new 800
                    // and bar 144 slide the panel from 0 to -656.
                    int startPosition = oldHeight == 0 ? 0 : oldHeight - editorBottomBar.getHeight();
                    int endPosition = newHeight - editorBottomBar.getHeight();

                    ObjectAnimator startTranslation =
                            ObjectAnimator.ofFloat(imageControlPanel, "translationY", new float[]{-startPosition, -endPosition});
                    startTranslation.setDuration(200L);
                    startTranslation.start();

                    // Free space under the first sticker, measured against a square screen-width
                    // area plus the height the search layout lacks. Example: width 1080, top 300,
                    // sticker 400, controller 720, search 500 and margin 24 give a difference of
                    // 196 and 1080 - 300 - 400 + 196 = 576.
                    if (savedStickerTopMargin == -1 || pendingReposition) {
                        final int differenceInFragmentHeights =
                                controllerHeight - imageControlPanel.getSearchLayoutHeight() - bricksMargin;
                        final int windowWidth = stickerOverlay.getResources().getDisplayMetrics().widthPixels;
                        savedStickerTopMargin =
                                windowWidth - stickerOverlay.getFirstStickerTop() - stickerOverlay.getFirstStickerWidth()
                                        + differenceInFragmentHeights;

                        new StringBuilder().append("moveTopAnimation correctedEndPosition = ")
                                           .append(endPosition)
                                           .append(" mSavedStickerTopMargin ")
                                           .append(savedStickerTopMargin).append(" differenceInFragmentHeights = ")
                                           .append(differenceInFragmentHeights);
                    }

                    // The overlay moves only by the amount the panel would cover the sticker. With
                    // 656 against 576, it slides up to -80.
                    if (endPosition > savedStickerTopMargin) {
                        ObjectAnimator moveTop = ObjectAnimator.ofFloat(overlayContainer, "translationY",
                                                                        new float[]{-startPosition,
                                                                                       -(endPosition - savedStickerTopMargin)});
                        moveTop.setDuration(200L);
                        moveTop.start();
                    }
                }

                imageControlPanel.setFrameLayoutHeight(StickerSearchFragment.searchPanelHeight);
            } else {
                updateKeyboardHeight(oldHeight);
                // Back to the panel's own height minus the margin once the keyboard is gone.
                imageControlPanel.setFrameLayoutHeight(imageControlPanel.getLayoutParams().height - bricksMargin);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public final void updateAnimation(Animation animation, int progress) {
        // Progress is stored by animation id so that rebinding shows it, and it is pushed at once
        // to a holder that is currently bound.
        adapter.progresses.put(animation.getId(), progress);
        StickerViewHolder holder = adapter.boundHolders.get(animation);
        if (holder != null) {
            holder.setProgress(progress);
        }
    }

    @Override
    public final void setAnimations(List<Animation> animation) {
        // Replaces the list by reference and rebinds every cell.
        adapter.animations = animation;
        adapter.notifyDataSetChanged();
        effectsRecycler.getLayoutManager().scrollToPosition(1073741823);
    }

    @Override
    public final void showLoading() {
        // While loading, the blocker takes all list touches and the adapter is disabled;
        // hideLoading removes both.
        effectsRecycler.addOnItemTouchListener(touchListener);
        adapter.setDisabled(true);
    }

    @Override
    public final void hideLoading() {
        effectsRecycler.removeOnItemTouchListener(touchListener);
        adapter.setDisabled(false);
    }

    @Override
    public final void addAnimation(Animation animation, int progress) {
        new StringBuilder().append("updatePlayProgress ").append(animation.getName()).append(" progress ").append(progress);
        // Same flow as updateAnimation, but it stores the secondary value and draws it as the
        // circular progress.
        adapter.secondaryProgresses.put(animation.getId(), progress);
        StickerViewHolder holder = adapter.boundHolders.get(animation);
        if (holder != null) {
            holder.setCircleProgress(progress);
        }
    }

    @Override
    public final void setSaveEnabled(boolean enabled) {
        // Enabling always shows the stop label. Disabling restores the prerecording label only if
        // the stop label is showing, so the photo prompts are left as they are.
        if (enabled || anotherClipText.getText().toString().equals(getString(R.string.prerecording_stop))) {
            anotherClipText.setText(
                    enabled ? getString(R.string.prerecording_stop) : getString(R.string.prerecording_bot));
        }
    }

    @Override
    public final void setBitmap(Bitmap bitmap) {
        flashButton.forceOff();
        // isRecording is true whenever the mode is camera, so a bitmap is taken only in image
        // mode; the flash is still forced off in both modes.
        if (isRecording()) {
            return;
        }
        photoBitmap = bitmap;
        // A photo disables flash and camera switching and enables next; null does the reverse and
        // restores the prompt.
        if (photoBitmap != null) {
            photoView.setImageBitmap(photoBitmap);
            updateControls(true);
            anotherClipText.setText(getString(R.string.another_shot));
        } else {
            anotherClipText.setText(getString(R.string.online_editor_best_shot));
            photoView.setImageDrawable(null);
            updateControls(false);
        }
    }

    @Override
    public final void stopRecording() {
        photoView.setImageResource(R.color.white);
    }

    @Override
    public final void setStickerPacks(List<StickerPack> stickerPacks) {
        new StringBuilder().append("updateStickerPacks size ").append(stickerPacks.size());
        imageControlPanel.setStickerPacks(stickerPacks);
    }

    @Override
    public final void showEmpty() {
        // Blinks the take-photo button from transparent to visible and back over 150 ms.
        ObjectAnimator animate = ObjectAnimator.ofFloat(takePhotoButton, "alpha", new float[]{0f, 1f, 0f});
        animate.setDuration(150L);
        animate.start();
    }

    @Override
    public final void openSharing() {
        hostBottomBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final boolean isRecording() {
        return !changeEditorButton.isSelected();
    }

    @Override
    public STATE performMotionEvent(MotionEvent event) {
        if (presenter.animationSelected) {
            return STATE.DISABLED;
        }
        if (photoBitmap != null) {
            return STATE.DISABLED;
        }
        if (imageControlPanel.getVisibility() == View.INVISIBLE) {
            imageControlPanel.getLocationOnScreen(locationBuffer);
            locationBuffer[0] = 0;
            locationBuffer[1] -= effectsRecycler.getHeight();
            boolean pointOnMainPanelLine =
                    AppUtils.isPointInRect(event.getRawX(), event.getRawY(), locationBuffer, imageControlPanel.getWidth(),
                                           imageControlPanel.getHeight());
            if (pointOnMainPanelLine) {
                return STATE.ENABLED;
            }
        }

        controlContainerShadow.getLocationOnScreen(locationBuffer);
        boolean pointOnShadowLine = AppUtils.isPointInRect(event.getRawX(), event.getRawY(), locationBuffer, controlContainerShadow.getWidth(),
                                                           controlContainerShadow.getHeight());
        if (pointOnShadowLine) {
            return STATE.DISABLED;
        } else {
            boolean pointInSticker = false;
            if (stickerOverlay != null) {
                // The buffer still holds the shadow's location if there is no sticker, so the flag
                // keeps that stale position from being tested.
                boolean stickerLocated;
                if (stickerOverlay.stickers.size() > 0) {
                    stickerOverlay.stickers.get(0).getLocationOnScreen(locationBuffer);
                    stickerLocated = true;
                } else {
                    stickerLocated = false;
                }
                pointInSticker = stickerLocated
                        && AppUtils.isPointInRect(event.getRawX(), event.getRawY(), locationBuffer,
                                                  stickerOverlay.getFirstStickerWidth(), stickerOverlay.getFirstStickerWidth());
            }

            if (pointInSticker) {
                return STATE.DISABLED;
            } else {
                return STATE.INTERCEPT;
            }
        }
    }

    private void onStickerPackClick(final StickerPack stickerPack) {
        StickerPackDownloadTask stickerPackDownloadTask =
                new StickerPackDownloadTask(stickerPack, new ProgressObserver<Integer>() {
                    @Override public void onNext(Integer value) {
                        // progress stays below 100 until onComplete reports it
                        final Integer adjustedProgressValue = value == 100 ? value - 1 : value;
                        imageControlPanel.onDownloadProgress(stickerPack, adjustedProgressValue);
                    }

                    @Override public void onComplete() {
                        imageControlPanel.onDownloadProgress(stickerPack, 100);
                    }

                    @Override public void onError(Throwable e) {
                        // Low storage gets its own warning; any other failure shows the generic
                        // download error.
                        if (e instanceof LowMemoryException) {
                            MessageHelper.showLowStorageWarning();
                        } else {
                            MessageHelper.showStringToastDefault(R.string.error_download);
                        }
                    }
                });
        // The task's subscriber joins this fragment's disposables, so onDestroyView stops progress
        // callbacks into released views.
        disposables.add(stickerPackDownloadTask.getSubscriber());
        stickerDownloadManager.addTask(stickerPackDownloadTask);
    }

    public final void setStickerPanelVisible(boolean visible) {
        if (visible) {
            // Search mode starts 200 ms later; hiding cancels a pending start and restores the
            // panel and shadow at once.
            CysavikApp.getInstance().mainHandler.postDelayed(searchShownRunnable, 200L);
        } else {
            CysavikApp.getInstance().mainHandler.removeCallbacks(searchShownRunnable);
            imageControlPanel.prepareForStickerSearch(false);
            controlContainerShadow.setVisibility(View.VISIBLE);
        }
    }

    private void onSearchShown() {
        imageControlPanel.prepareForStickerSearch(true);
        controlContainerShadow.setVisibility(View.GONE);
    }

    private void updateKeyboardHeight(int oldHeight) {
        // Skips the call while a slide back is still running, so repeated calls do not restart it
        // from the top.
        if (translationAnimator == null || !translationAnimator.isStarted()) {
            if (imageControlPanel.isSearchPackSelected()) {

                int startPosition = oldHeight == 0 ? 0 : oldHeight - editorBottomBar.getHeight();

                translationAnimator = ObjectAnimator.ofFloat(imageControlPanel, "translationY", new float[]{-startPosition, 0});
                translationAnimator.setDuration(200L);
                translationAnimator.start();

                // Undoes the overlay lift from onKeyboardHeightChanged, using the same test
                // against the saved margin.
                if (startPosition > savedStickerTopMargin) {
                    ObjectAnimator moveTop = ObjectAnimator.ofFloat(overlayContainer, "translationY", new float[]{-(startPosition - savedStickerTopMargin), 0});
                    moveTop.setDuration(200L);
                    moveTop.start();
                }

                if (pendingReposition) {
                    savedStickerTopMargin = -1;
                }
            }
        }
    }

    @Override
    public final int getWindowHeight() {
        return panelHeight;
    }

    public final void resetStickerPosition() {
        // Uses the inherited keyboardHeight as the old height to slide the panel and overlay back.
        // It then restores the pack selection and leaves search mode.
        final int oldHeight = keyboardHeight;
        pendingReposition = true;
        updateKeyboardHeight(oldHeight);
        imageControlPanel.restoreSelection();
        setStickerPanelVisible(false);
    }

    private void updateControls(boolean selected) {
        if (selected) {
            // The flash state is saved before disabling it, so clearing the photo restores it.
            flashWasEnabled = flashButton.isEnabled();
            setEnabledWithAlpha(flashButton, false);
            setEnabledWithAlpha(switchCameraButton, false);
            setEnabledWithAlpha(nextButton, true);
        } else {
            setEnabledWithAlpha(flashButton, flashWasEnabled);
            setEnabledWithAlpha(switchCameraButton, true);
            setEnabledWithAlpha(nextButton, false);
        }
    }

    /**
     * Contract the hosting activity must meet, since onAttach casts the context to it.
     * checkCameraPermission's result gates recording in canStartRecord, and getWindowHeight is
     * read once in onViewCreated.
     */
    public interface OnlineEditorHost extends StickerSearchFragment.StickerSearchHost {

        boolean checkCameraPermission();

        int getWindowHeight();
    }
}
