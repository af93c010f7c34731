/*
 * Runs the screen that both composes and plays back chat AR messages. The ARState read from the
 * launch intent decides the title, the tutorial, the reply button and location tracking. onResume
 * waits for the tutorial and camera permission, then calls initArEngine. That method picks a scene
 * backend (an ARCore session, a sensor-driven camera view or a plain camera view) and wires an
 * ArGameRenderer to callbacks that move renderer events onto the UI thread. In edit mode,
 * onSendClick reads the renderer's content slots into a ChatARObject and passes it on. In view
 * mode, showAllContentsOfArObject pushes a stored object back into those slots. arEngine stays
 * null until initialization, so gallery results, storage-permission clicks and paused text updates
 * are kept in pending fields and replayed later.
 */
package com.cysavik.ar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.telrorix.presentation.main.control.ControlPanel;
import com.fenlelix.imagepicker.ui.GalleryActivity;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Session;
import com.cysavik.analytics.TrackerDimensions;
import com.cysavik.ar.animation.AnimationChooserFragment;
import com.cysavik.ar.base.BaseArActivity;
import com.cysavik.app.CysavikApp;
import com.cysavik.ar.game.ArContent;
import com.cysavik.ar.game.ArGameRenderer;
import com.cysavik.ar.game.ArObject;
import com.cysavik.ar.game.ImageArHolder;
import com.cysavik.ar.game.TextArHolder;
import com.cysavik.ar.game.TitleArHolder;
import com.cysavik.ar.game.VideoArHolder;
import com.cysavik.ar.share.ShareChatterChooserActivity;
import com.cysavik.ar.utils.ArBitmapHolderFactory;
import com.cysavik.ar.utils.ArBitmapHolderFactory.TYPE;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ARMediaAttach;
import com.cysavik.database2.ARModelAttach;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.ChatImage;
import com.cysavik.database2.ChatVideo;
import com.cysavik.database2.Message;
import com.cysavik.database2.User;
import com.cysavik.enums.TrackerGoogleAnalytics;
import com.cysavik.exception.ARCoreException;
import com.cysavik.exception.FatalException;
import com.cysavik.exception.NonFatalException;
import com.cysavik.exception.RenderNullException;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.model.chat.MessageStatusMarker;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.service.GeofenceTransitionsIntentService;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.ChinaMoisheActivity;
import com.cysavik.ui.activity.LocationTracker;
import com.cysavik.ui.view.popup.ActivityPopupWindow;
import com.cysavik.ui.view.popup.CustomPopup;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.LocationConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the back-stack listener and the ControlPanel.AnimationController contract;
 * loadEffect, isSelected and updateSelection all delegate to arEngine. Most fields are declared at
 * the bottom of the class.
 */
@SuppressLint("MissingPermission")
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class ARActivity extends BaseArActivity implements FragmentManager.OnBackStackChangedListener, ControlPanel.AnimationController {
    /**
     * Starts at -1 so the first distance report of zero or more metres always differs and triggers
     * a text update in onDistanceChanged.
     */
    protected int distance = -1;
	/**
	 * Scene backend chosen in initArEngine; it is handed to the renderer, then paused and disposed
	 * in onDestroy.
	 */
	protected ArObject arSession;
    /**
     * Null until initArEngine runs, which happens only after camera permission and any tutorial,
     * and set back to null in onDestroy. Callers that may run earlier check for null first.
     */
    @Nullable
    protected ArGameRenderer arEngine;

    @Override
	public void onCreate (Bundle savedInstance) {
        // hasSensors is set before restoreState runs further down. restoreState reads it to map
        // marker states to their placing variants, so this order must not change.
        super.onCreate(savedInstance);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    	}
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // ARCore is tried when the app-wide flag is set or the device model string contains either
        // listed substring; initArEngine still falls back when no session can be made.
        supportedARCore = CysavikApp.getInstance().arSupported || Build.MODEL.contains("SM-G950") || Build.MODEL.contains("Pixel");
        final SensorManager systemService = (SensorManager) getSystemService(SENSOR_SERVICE);
        hasSensors = AppUtils.hasGyroscope(systemService);
        setContentView(R.layout.activity_ar);
        new StringBuilder("onCreate isFinishing ").append(isFinishing()).append(" supportedARCore ").append(supportedARCore);
		arLessDescription = findViewById(R.id.ar_less_description);
		replyButton = findViewById(R.id.reply_btn);
		// Hands a result code back to the caller and closes the screen before logging the event.
		replyButton.setOnClickListener((v) -> {
			setResult(228);
			finish();
			GoogleAnalyticsTracker.sendEvent("AR message discover", "Reply button clicked");
		});
		resetButton = findViewById(R.id.reset_btn);
		// Only acts once the engine exists; the button is shown by the renderer's onPauseTimeout
		// callback and hidden again here after the touch reset.
		resetButton.setOnClickListener((v) -> {
			if (arEngine != null) {
				arEngine.onTouchReset();
				resetButton.setVisibility(View.GONE);
			}
		});
        final ImageView closeButton = (ImageView) findViewById(R.id.editor_close);
        closeButton.setOnClickListener(this::onCloseClick);
        final Intent dataIntent = getIntent();
        // A parcelled object is present only when existing content is being viewed; when it is
        // absent, isNewMessage treats the screen as an editor unless the state is location-based.
        if (dataIntent.hasExtra("ar_content")) {
        	arObject = dataIntent.getParcelableExtra("ar_content");
		}
		new StringBuilder("chatARObject ").append(arObject != null);

        final Bundle extras = dataIntent.getExtras();
        // With no extras at all the screen falls back to the regular editor. restoreState uses
        // that same state as its default when the state key is missing.
        if (extras != null) {
            restoreState(dataIntent, extras);
        } else {
			arState = ARState.CREATING_REGULAR_AR_MESSAGE;
		}
		progressView = findViewById(R.id.progress);
		actionDescription = (TextView) findViewById(R.id.action_description);
	    pendingRunnables = new HashMap<>();
	    new StringBuilder("onCreate mNeedShowTutorial = ").append(needShowTutorial);
		titleView = (TextView) findViewById(com.cysavik.cnsn.R.id.title);
		// Cleared here and set only by readLocation for location states; initArEngine passes it to
		// the renderer and to the location tracker.
		location = null;
	    new StringBuilder("onCreate mARState = ").append(arState);
	    // Several cases fall through on purpose. The loading and marker states schedule the reply
	    // button, then read the target location, then set the title and back icon.
	    // SHOWING_3D_MARKER_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE starts at the location
	    // read, and CYSAVIK_IS_AT_PLACE_MOISHE_MESSAGE only sets the title. Adding a break would
	    // stop later states from reaching readLocation, and locationDelegate would then never be
	    // created.
	    switch (arState) {
		    // The tutorial is shown only for new messages whose "seen" flag is not yet stored; the
		    // popup's getText writes that flag once the text is built.
		    case CREATING_MOISHE_MESSAGE: {
			    GoogleAnalyticsTracker.sendScreenView("AR moishe editor");
			    if (isNewMessage()) {
				    if (!TinyDbWrap.TinyDbHolder.getInstance().getBoolean("dsfkbmmdgdgfdgfdfakclfsgAF37", false)) {
					    needShowTutorial = true;
					    new StringBuilder("switch (mARState) CREATE mNeedShowTutorial = ").append(needShowTutorial);
				    }
			    }
			    titleView.setText(R.string.ar_editor_location);
			    break;
		    }
		    case CREATING_REGULAR_AR_MESSAGE: {
			    GoogleAnalyticsTracker.sendScreenView("AR editor");
			    if (isNewMessage()) {
				    if (!TinyDbWrap.TinyDbHolder.getInstance().getBoolean("fsdfjiobgfdghdgfdgoef38", false)) {
					    needShowTutorial = true;
					    new StringBuilder("switch (mARState) default mNeedShowTutorial = ").append(needShowTutorial);
				    }
			    }
			    break;
		    }
		    case SHOWING_RECEIVED_REGULAR_AR_MESSAGE: {
			    GoogleAnalyticsTracker.sendScreenView("AR message discover");
			    scheduleReplyButton();
			    titleView.setText(R.string.discover_ar_message);
			    break;
		    }
		    case SHOWING_LOAD_AR_MOISHE_MESSAGE:
		    case SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE:
		    case SHOWING_3D_MARKER_MOISHE_MESSAGE: {
			    GoogleAnalyticsTracker.sendScreenView("AR moishe message discover");
			    scheduleReplyButton();
		    }
		    case SHOWING_3D_MARKER_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE: {
			    readLocation(extras);
		    }
		    case CYSAVIK_IS_AT_PLACE_MOISHE_MESSAGE: {
			    titleView.setText(R.string.discover_geo_ar);
			    closeButton.setImageResource(R.drawable.spet_back_editor);
		    }
		    default:
	    }

	    // In view mode the object is bound to the cache database session before its model and
	    // media lists are read, and the send button is hidden. In edit mode the avatar container
	    // is removed instead.
	    if (arObject != null) {
	    	arObject.__setDaoSession(CacheDatabase2.getCallbacks());
		    findViewById(R.id.ar_send_msg).setVisibility(View.INVISIBLE);
	    } else {
		    findViewById(R.id.avatar_conteiner).setVisibility(View.GONE);
	    }
	    new StringBuilder("start chatARObject exist ").append(arObject != null);

        arTextInput = (EditText) findViewById(R.id.hack_text_for_ar);
        sendButton = findViewById(R.id.ar_send_msg);
        sendButton.setOnClickListener(this::onSendClick);

        // Send starts disabled. updateSelection enables it for new messages once at least one
        // animation is selected.
        AppUtils.setViewEnabledAlpha(sendButton, false);
	}

	private void onCloseClick(View view) {
		finish();
	}

	/**
	 * Requires the engine, the animation chooser fragment and at least one selected animation.
	 * Content is read by fixed slot: 0 is left media, 1 right media, 2 body text and 4 the title.
	 * The location editor continues with request 300; every other state goes to the share chooser
	 * with 1002. Both results come back through onActivityResult.
	 */
	private void onSendClick(View view) {
		final Fragment col = findControlFragment();
        if (arEngine == null || col == null) {
            return;
        } else if (arEngine.animationNames.isEmpty()) {
	        MessageHelper.showSnackbarDefault(findViewById(R.id.root), R.string.ar_choose_animation);
	        return;
        }
        final ChatARObject chatARObject = new ChatARObject();

        // Slot 2 is cast to text content, so that slot must only ever hold a TextArHolder's
        // content.
        final ArContent textHolder = arEngine.getContentAt(2);
	    if (textHolder != null && !textHolder.isEmpty()) {
		    chatARObject.setText(((TextArHolder.TextContent) textHolder).text);
        }

        // createMediaAttach returns null for an empty slot, so only filled sides are attached and
        // given their left or right position.
        final ARMediaAttach left = createMediaAttach(arEngine.getContentAt(0));
        if (left != null) {
	        left.setLeftPosition();
            chatARObject.addNonSafeArMedia(left);
        }
        final ARMediaAttach right = createMediaAttach(arEngine.getContentAt(1));
        if (right != null) {
	        right.setRightPosition();
            chatARObject.addNonSafeArMedia(right);
        }

        // The title colour is stored as a hex string. showTitleText later parses it back with
        // Color.parseColor.
        final ArContent titleHolder = arEngine.getContentAt(4);
	    if (titleHolder != null && !titleHolder.isEmpty()) {
		    final TitleArHolder.TitleContent title = (TitleArHolder.TitleContent) titleHolder;
		    chatARObject.setTitle_text(title.text);
		    chatARObject.setTitle_color(AppUtils.toHexColor(title.style));
        }
        final List<String> animations = this.getSelectedAnimations();
        final ARModelAttach model = new ARModelAttach();
        if (!animations.isEmpty()) {
            model.setAnimations(animations);
        }
        // A model attach is always added; because of the earlier empty check, it carries the
        // selected animations whenever this line is reached.
        chatARObject.addNonSafeArModel(model);
        switch (arState) {
            case CREATING_MOISHE_MESSAGE: {
            	AppUtils.isAlwaysAllowed();
	            final Intent intent = new Intent(getContext(), ChinaMoisheActivity.class);
                intent.putExtra("ar_content", chatARObject);
                startActivityForResult(intent, 300);
                break;
            }
            default: {
                final Intent intent = new Intent(this, ShareChatterChooserActivity.class);
                intent.putExtra("w98r9w789r78w9e87r21", "ar");
                intent.putExtra("ar_content", chatARObject);
                startActivityForResult(intent, 1002);
            }
        }
    }

    /**
     * R.string.empty acts as a "hide" signal: the view is set to GONE but its text is still
     * replaced, so showing it again never reveals stale text.
     */
    public final void setDescriptionRes(int textRes) {
        if (textRes == R.string.empty) {
        	this.actionDescription.setVisibility(View.GONE);
        } else {
        	this.actionDescription.setVisibility(View.VISIBLE);
        }
        actionDescription.setText(textRes);
    }

	/**
	 * Parses the state by enum name from extras. ARState.valueOf throws IllegalArgumentException
	 * for a name that is not a constant. It also stores the other user parcel that
	 * scheduleReplyButton and onModelReady compare with the current user.
	 */
	public void restoreState(Intent dataIntent, Bundle extras) {
		arState = ARState.valueOf(extras.getString("ieriogjoiegj4i9hti0yh9mglfk",
				ARState.CREATING_REGULAR_AR_MESSAGE.name()));
		// without sensors the marker states fall back to their placing variants
		if (!hasSensors) {
			switch (arState) {
				case SHOWING_LOAD_AR_MOISHE_MESSAGE:
					arState = ARState.SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE;
					break;
				case SHOWING_3D_MARKER_MOISHE_MESSAGE:
					arState = ARState.SHOWING_3D_MARKER_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE;
					break;
				case SHOWING_LOAD_AR_CITY_TOUR:
					arState = ARState.SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR;
					break;
				// The city-tour marker state maps to the plain placing state rather than to a
				// load-and-placing variant.
				case SHOWING_3D_MARKER_CITY_TOUR:
					arState = ARState.SHOWING_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR;
					break;
				default:
			}
		}
		otherUser = extras.getParcelable("afagadgadgczb");
	}

    /**
     * Only prepares the runnable, and only when the user extra exists and is not the current user.
     * showAllContentsOfArObject posts it with a delay, and cancelReplyButton withdraws it.
     */
    private void scheduleReplyButton() {
	    final User par = getIntent().getParcelableExtra("afagadgadgczb");
	    if (par != null && par.getId().longValue() != CurrentUser.getCurrentUserId()) {
		    showReplyRunnable = this::showReplyButton;
	    }
    }

    /**
     * The target comes from extras; initArEngine later reads its latitude and longitude for
     * setTarget, so location states must supply this extra.
     */
    public final void readLocation(Bundle extras) {
        location = extras.getParcelable("sd8f9s87df98778fd14");
        locationDelegate = new LocationTracker();
    }

	/**
	 * Empty slots open an input: text and title show AddTextFragment, and media opens the gallery
	 * (the empty default after MEDIA makes the missing break harmless). Filled slots open
	 * EditMediaFragment, or update the existing one.
	 */
	public final void showArContent(final int position, @Nullable final ArContent content, final TYPE type) {
		if (content == null || content.isEmpty()) {
			switch (type) {
                case TITLE:
				case TEXT:
					showArFragment(position, content, type);
					break;
				case MEDIA:
					openGallery(position);
				default:
			}
            return;
		}

        final EditMediaFragment editor = findArFragment();
        if (editor == null) {
            showArTextFragment(position, content);
        } else {
            // A hidden editor is still attached, so opening a new one is retried after one second.
            // showArTextFragment returns early if the old fragment is still found, so the retry
            // may do nothing.
            if (editor.hidden) {
            	//add fragment later
                CysavikApp.getInstance().mainHandler.postDelayed(() -> showArContentFragment(position, content), 1000L);
                return;
            } else if (editor.mediaContainer != null) {
                // Updates go through the main handler so the fragment changes happen on the UI
                // thread.
                CysavikApp.getInstance().mainHandler.post(() -> updateArFragment(editor, content, position));
            }
        }
    }

    private void showArContentFragment(final int position, final ArContent content) {
        showArTextFragment(position, content);
    }

    /**
     * Fills the open editor with new content, fades it in and records which slot it now edits.
     */
    private static void updateArFragment(EditMediaFragment fragment, ArContent content, int position) {
        fragment.setArContent(content);
        fragment.fadeIn();
        fragment.index = position;
    }

    /**
     * Draws the title into slot 4 only when title text is present. A colour string that
     * Color.parseColor cannot read throws IllegalArgumentException.
     */
    private void showTitleText() {
        new StringBuilder("chatARObject.getTitle_text() ").append(arObject.getTitle_text()).append(" ").append(arObject.getTitle_color());
        if (!TextUtils.isEmpty(arObject.getTitle_text())) {
            setArHolderText(arObject.getTitle_text(), 4, TYPE.TITLE,
                    Color.parseColor(arObject.getTitle_color()), null);
        }
    }

	/**
	 * Returns the engine's own animationNames list rather than a new one. With no engine it
	 * reports the case, finishes the activity and returns null.
	 */
	public final List<String> getSelectedAnimations() {
		if (arEngine == null) {
			CysavikApp.reportNonFatal(new RenderNullException("getSelectedAnimations() mEngine == null"));
			finish();
			return null;
		}
		return arEngine.animationNames;
	}

    /**
     * At most one AddTextFragment at a time, found by its simple class name. The arguments carry
     * the slot, the content and the type name, and the transaction is added to the back stack so
     * Back can pop it.
     */
    public final void showArFragment(int position, ArContent content, TYPE type) {
    	final Fragment fragment;
    	if (getFragmentManager().findFragmentByTag(AddTextFragment.class.getSimpleName()) == null) {
    		final FragmentTransaction ft;
    		(ft = getFragmentManager().beginTransaction()).replace(R.id.additional_action_container,
			    fragment = AddTextFragment.instantiate(this, AddTextFragment.class.getName()),
                    AddTextFragment.class.getSimpleName());
            final Bundle args;
            (args = new Bundle()).putInt("348c7n5938745m89", position);
            args.putParcelable("sdfsdf8s7d9f87s9d8f710", content);
            args.putString("asd8f87asd0987f9s0a11", type.toString());
            fragment.setArguments(args);
            ft.addToBackStack(AddTextFragment.class.getName());
            ft.commit();
    	}
	}

	/**
	 * Needs an initialized engine; there is no null check here.
	 */
	public final void setEngineVisible(boolean visible) {
		arEngine.setSceneTracking(visible);
	}

	/**
	 * EditMediaFragment is tagged with its full class name, unlike AddTextFragment, and
	 * findArFragment must use the same tag. The early return keeps a second editor from stacking.
	 */
	private void showArTextFragment(final int position, ArContent content) {
		if (findArFragment() != null) {
			return;
		}
		final FragmentTransaction ft;
		Fragment fragment;
		(ft = getFragmentManager().beginTransaction()).replace(R.id.additional_action_container,
				fragment = EditMediaFragment.instantiate(this, EditMediaFragment.class.getName()),
				EditMediaFragment.class.getName());
		final Bundle args;
		(args = new Bundle()).putInt("348c7n5938745m89", position);
		args.putParcelable("sdfsdf8s7d9f87s9d8f710", content);
		fragment.setArguments(args);
		ft.addToBackStack(EditMediaFragment.class.getName());
		ft.commit();
	}

	public final EditMediaFragment findArFragment() {
		return (EditMediaFragment) getFragmentManager().findFragmentByTag(EditMediaFragment.class.getName());
	}

	/**
	 * Request 200 comes back to onActivityResult. The slot travels through the gallery as an extra
	 * so handleGalleryResult knows where to put the pick.
	 */
	public final void openGallery(int position) {
		final Intent intent = new Intent(this, GalleryActivity.class);
		intent.putExtra("w8er97w89r879w8e7r9w8e7r8", true);
		intent.putExtra("348c7n5938745m89", position);
		startActivityForResult(intent, 200);
	}

	/**
	 * Back first closes the tutorial, then fades the media editor out instead of popping it.
	 * superOnBackPressed gives callers the normal behaviour when they need it.
	 */
	@Override
	public void onBackPressed() {
		if (tutorialPopup != null && tutorialPopup.isShowing()) {
			tutorialPopup.dismiss();
			return;
		}
		final EditMediaFragment editor = findArFragment();
		if (editor != null) {
			editor.fadeOut();
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Delegates to the engine, which must already exist.
	 */
	@Override
	public final io.reactivex.Flowable<String> loadEffect(String name) {
		return arEngine.loadAnimationSounds(name);
	}

	public final void superOnBackPressed() {
		super.onBackPressed();
	}

    /**
     * Queued moishe-text updates are replayed first; they are keyed by slot, so only the latest
     * update per slot survives. A finishing activity skips setup. Otherwise the tutorial, camera
     * permission or engine initialization runs, and arView being null marks "not yet initialized"
     * so later resumes do not build a second engine.
     */
    @Override
    protected void onResume() {
	    new StringBuilder("onResume isFinishing ").append(isFinishing());
	    if (pendingRunnables.size() != 0) {
		    for (Runnable l : pendingRunnables.values()) {
			    l.run();
		    }
		    pendingRunnables.clear();
	    }
	    // onPause uses this flag to skip dismissing the popup and dialog when this resume happened
	    // while finishing.
	    resumed = !isFinishing();
	    if (isFinishing()) {
		    super.onResume();
            return;
	    }
        new StringBuilder("onResume mNeedShowTutorial = ").append(needShowTutorial);
        if (needShowTutorial) {
	        // With camera permission already granted, the engine starts behind the tutorial;
	        // otherwise the popup's onDismiss asks for permission first.
	        if (hasCameraPermission() && arView == null) {
                initArEngine();
            }
            new StringBuilder("showTutorialPopup mNeedShowTutorial = ").append(needShowTutorial)
		            .append(" mTutorialPopup = ").append(tutorialPopup);
            // The popup is built only once; after that, tutorialPopup stays non-null, so later
            // resumes do not rebuild it.
            if (tutorialPopup == null) {
	            final LinearLayout layout;
                switch (arState) {
                    case SHOWING_LOAD_AR_MOISHE_MESSAGE:
                    case SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE:
                    case SHOWING_3D_MARKER_MOISHE_MESSAGE:
                    case SHOWING_3D_MARKER_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE:
                    case CREATING_MOISHE_MESSAGE:
                        layout = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_moishe, null);
                        GoogleAnalyticsTracker.sendScreenView("Tutorial AR moishe editor");
                        break;
	                case SHOWING_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR:
	                case SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR:
	                case SHOWING_LOAD_AR_CITY_TOUR:
	                case SHOWING_3D_MARKER_CITY_TOUR:
		                // The city-tour states reuse the moishe layout but send no screen view.
		                layout = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_moishe, null);
		                break;
                    default:
                        layout = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_ar_editor, null);
                        GoogleAnalyticsTracker.sendScreenView("Tutorial AR editor");
                        break;
                }
                tutorialPopup = new CustomPopup<>(this, new CustomPopup.PopupHost() {
                    @Override
                    @NonNull
                    public ViewGroup getContainer() {
                        return layout;
                    }

                    @Override
                    public long getDelay() {
	                    return 200L;
                    }

                    @Override
                    public String getText() {
                        // Building the text also marks the tutorial as seen by writing the
                        // matching flag. City-tour states return an empty string and write no
                        // flag. All other states fall through to the regular editor text and its
                        // flag.
                        switch (arState) {
                            case CREATING_MOISHE_MESSAGE:
                            case SHOWING_LOAD_AR_MOISHE_MESSAGE:
                            case SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE:
                            case SHOWING_3D_MARKER_MOISHE_MESSAGE:
                            case SHOWING_3D_MARKER_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE: {
                                TinyDbWrap.TinyDbHolder.getInstance().putBoolean("dsfkbmmdgdgfdgfdfakclfsgAF37", true);
                                return getResources().getString(R.string.ar_popup_string_scheme,
                                        getResources().getString(R.string.ar_location_editor_row1),
                                        getResources().getString(R.string.ar_location_editor_row2),
                                        getResources().getString(R.string.ar_location_editor_row3),
                                        getResources().getString(R.string.ar_location_editor_row4));
                            }
	                        case SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR:
	                        case SHOWING_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR:
	                        case SHOWING_LOAD_AR_CITY_TOUR:
	                        case SHOWING_3D_MARKER_CITY_TOUR: {
		                        return "";
	                        }
	                        default:
                        }
                        TinyDbWrap.TinyDbHolder.getInstance().putBoolean("fsdfjiobgfdghdgfdgoef38", true);
                        return getResources().getString(R.string.ar_popup_string_scheme,
                                getResources().getString(R.string.ar_welcome_popup_row1),
                                getResources().getString(R.string.ar_welcome_popup_row2),
                                getResources().getString(R.string.ar_welcome_popup_row3),
                                getResources().getString(R.string.ar_welcome_popup_row4));
                    }

                    @Override
                    public void onDismiss() {
                    	// Dismissing the tutorial either asks for the camera or starts the engine,
                    	// then clears needShowTutorial so the next onResume takes the plain path.
                    	if (!hasCameraPermission()) {
                    		showCameraPermissionDialog();
	                    } else if (arView == null) {
                            initArEngine();
                        }
                    	needShowTutorial = false;
                    }

                });
                tutorialPopup.onPreShow();
            }
        } else if (!hasCameraPermission()) {
	        showCameraPermissionDialog();
        } else if (arView == null) {
            initArEngine();
        }
	    super.onResume();
    }

	/**
	 * Builds the renderer once the camera is allowed. The libGDX configuration asks for 8 bits per
	 * colour and alpha channel, matching the RGBA_8888 surface format set below. After wiring, the
	 * method replays a queued gallery result, attaches the view and starts location tracking.
	 */
	private void initArEngine() {
	    final AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        config.a = 8;
        config.b = 8;
        config.g = 8;
        config.r = 8;
        new StringBuilder("supportedARCore ").append(supportedARCore);
	    Session session = null;
	    if (supportedARCore) {
		    try {
			    // The install request prompts the user only when no prompt is outstanding. On
			    // INSTALL_REQUESTED the method returns without building an engine; arView stays
			    // null, so the next onResume calls this method again.
			    switch (ArCoreApk.getInstance().requestInstall(this, !installRequested)) {
				    case INSTALL_REQUESTED:
					    installRequested = true;
					    return;
				    case INSTALLED:
					    installRequested = false;
					    break;
				    default:
			    }
			    session = new Session(this);
			    arLessDescription.setVisibility(View.GONE);
		    } catch (Exception e) {
			    e.printStackTrace();
			    CysavikApp.reportNonFatal(new ARCoreException(e));
			    installRequested = false;
		    }
		    new StringBuilder("installRequested ").append(installRequested);
	    }
	    final Tracker tracker = CysavikApp.getInstance().getTracker(TrackerGoogleAnalytics.APP_TRACKER);
        String modeLabel;
	    // Three-way fallback: an ARCore scene when the session supports it, the sensor-driven
	    // camera view when a gyroscope was found, otherwise the plain camera view. The matching
	    // label goes into custom analytics dimension 6.
	    if (session != null && ArSceneRenderer.isArSupported(session)) {
		    arSession = new ArSceneRenderer(session, getApplicationContext());
		    modeLabel = TrackerDimensions.ModeLabels.arModeLabel;
	    } else if (hasSensors) {
		    arSession = new ArNoSensorCameraView(getApplicationContext());
		    modeLabel = TrackerDimensions.ModeLabels.gyroscopeLabel;
	    } else {
	    	arSession = new ArCameraConfig(getApplicationContext());
			modeLabel = TrackerDimensions.ModeLabels.nothingLabel;
	    }
	    // The backend posts its work through postToDrawing, which hops onto the main handler.
	    arSession.setRunnablePoster(this::postToDrawing);
        tracker.set("&cd6", modeLabel);

	    // Offset passed to the renderer: the chooser height plus half the space left after the
	    // chooser and toolbar, using integer division. For example, a chooser of 300, a screen of
	    // 1920 and a toolbar of 168 give 300 + (1920 − 300 − 168) / 2 = 1026 pixels.
	    int arBottom = getResources().getDimensionPixelSize(R.dimen.choose_anim_fragment_height) +
			    (getResources().getDisplayMetrics().heightPixels  - getResources().getDimensionPixelSize(R.dimen.choose_anim_fragment_height)
					    - getResources().getDimensionPixelSize(R.dimen.toolbar_standard_size)) / 2;
	    // The renderer calls these callbacks; those that touch views switch to the UI thread with
	    // runOnUiThread.
	    engineListener = new ArGameRenderer.ArStateCallbacks() {
		    @Override
		    public void onModelReady() {
			    runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
					    // New messages get the animation chooser, unless it exists or state is
					    // being restored. Viewed messages get their stored content drawn, are
					    // marked played when the viewer is not the other user, and location
					    // messages also have their geofence removed.
					    if (isNewMessage()) {
		                    if (findControlFragment() == null && !isSavedInstanceState()) {
			                    final FragmentTransaction ft;
			                    (ft = getFragmentManager().beginTransaction()).replace(R.id.control,
					                    AnimationChooserFragment.instantiate(ARActivity.this,
							                    AnimationChooserFragment.class.getName()),
					                    AnimationChooserFragment.class.getSimpleName());
			                    ft.commit();
		                    }
		                    switch (arState) {
		                    	case CREATING_MOISHE_MESSAGE: {
					                GoogleAnalyticsTracker.sendEvent("AR moishe editor", "Cysavik placed");
		                    		break;
			                    }
		                    	default:
		                    }
                        } else {
		                    showAllContentsOfArObject();
		                    switch (arState) {
			                    case SHOWING_RECEIVED_REGULAR_AR_MESSAGE: {
				                    if (!CurrentUser.getCurrentUser().equals(otherUser)) {
					                    final Message chatMessage =
							                    CacheDatabase2.getCallbacks().getMessageDao().load(arObject.getId());
					                    MessageStatusMarker.getInstance().markPlayed(chatMessage);
				                    }
				                    GoogleAnalyticsTracker.sendEvent("AR message discover", "Cysavik placed");
				                    break;
			                    }
				                case SHOWING_3D_MARKER_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE:
			                    case SHOWING_3D_MARKER_MOISHE_MESSAGE:
				                case SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE:
			                    case SHOWING_LOAD_AR_MOISHE_MESSAGE:
			                    case CYSAVIK_IS_AT_PLACE_MOISHE_MESSAGE: {
				                    if (!CurrentUser.getCurrentUser().equals(otherUser)) {
					                    final Message chatMessage =
							                    CacheDatabase2.getCallbacks().getMessageDao().load(arObject.getId());
					                    MessageStatusMarker.getInstance().markPlayed(chatMessage);
					                    if (chatMessage != null) {
						                    // The geofence service is asked to remove the message
						                    // only when it was found in the cache by the object's
						                    // id.
						                    final Intent serviceIntent = new Intent(ARActivity.this, GeofenceTransitionsIntentService.class);
										    serviceIntent.setAction("action_remove");
						                    serviceIntent.putExtra("message", chatMessage);
						                    startService(serviceIntent);
					                    }
				                    }
				                    GoogleAnalyticsTracker.sendEvent("AR moishe message discover", "Cysavik placed");
				                    break;
			                    }
			                    default:
		                    }
                        }
					    // Runs for every branch, so any placement hint goes away once the model is
					    // ready.
					    setDescriptionRes(R.string.empty);
				    }
			    });
		    }

		    @Override
		    public boolean isRenderingPaused() {
			    // Rendering pauses when game.view is null or the activity is finishing.
			    return game.view == null || isFinishing();
		    }

		    @Override
		    public String getCityTourModelName() {
			    // Takes the first model's name, so a model name "x" gives "ar_museum/x" here and
			    // "ar_museum/sounds/x.mp3" for the music. Both assume arObject has at least one
			    // model.
			    return "ar_museum/" + arObject.getAr_models().get(0).getNotSafeARModel().getName();
		    }

			@Override
		    public String getCityTourMusicName() {
			    return "ar_museum/sounds/"
						+ arObject.getAr_models().get(0).getNotSafeARModel().getName() + ".mp3";
		    }

		    @Override
		    public List<String> getModelNames() {
			    // Null when there is no object or it has no models, otherwise the first model's
			    // animations.
			    return (arObject != null && !arObject.getAr_models().isEmpty())?
					    arObject.getAr_models().get(0).getAnimations(): null;
	    	}

		    @Override
		    public void onPlacingAvailabilityChanged(final boolean tracking, final boolean isModelLoaded) {
			    // The hint is always stored so onModelVisibilityChanged can show it later, but it
			    // is shown now only when the model has not loaded.
			    ARActivity.this.pendingTextRes =
					    tracking? R.string.ar_locate_cysavik: R.string.marker_right_placce_row2;
			    if (isModelLoaded) {
				    return;
			    }
			    runOnUiThread(() -> showPendingText());
		    }

		    private void showPendingText() {
			    setDescriptionRes(ARActivity.this.pendingTextRes);
		    }

		    @Override
		    public void onModelLoaded() {
			    new StringBuilder("onModelPrepared mARState = ").append(arState);
			    runOnUiThread(() -> startAnimations());
		    }

		    // Only viewed messages replay animations, taken from the first model with an empty
		    // thumbnail. A missing model list is reported and ignored.
		    private void startAnimations() {
	            if (isNewMessage()) {
                    return;
                }
			    final List<ARModelAttach> models = arObject.getAr_models();
			    if (models == null || models.isEmpty()) {
				    CysavikApp.reportNonFatal(new FatalException("startAnimations ar models null " + arObject.getId()));
				    return;
			    }
			    final List<String> animations = models.get(0).getAnimations();
			    if (animations != null && !animations.isEmpty()) {
				    updateSelection(animations, "");
			    }
		    }

		    @Override
		    public void onModelVisibilityChanged(boolean surfaceVisible) {
			    new StringBuilder("onChangeModelVisibility ").append(arState);
			    runOnUiThread(() -> applyModelVisibility(surfaceVisible));
		    }

		    private void applyModelVisibility(boolean visible) {
			    ARActivity.this.onModelVisibilityChanged(visible);
		    }

		    @Override
		    public ARState getState() {
			    return arState;
		    }

		    @Override
		    public void onTrackingLost(boolean paused) {
			    runOnUiThread(() -> handleModelShown(paused));
		    }

		    // When tracking is lost, the reply button and its pending post are withdrawn without
		    // dropping the runnable, so it can be posted again. The chooser and editor are removed
		    // and the placement hint appears. When tracking returns, the hint and reset button are
		    // cleared.
		    private void handleModelShown(boolean shown) {
		        if (shown) {
		            if (replyButton.getVisibility() == View.VISIBLE || showReplyRunnable != null) {
						replyButton.setVisibility(View.GONE);
						cancelReplyButton(false);
		            }
		            removeControlFragment();
		            removeArContentFragment();
					setDescriptionRes(R.string.marker_right_placce_row2);
					return;
		        }
				setDescriptionRes(R.string.empty);
	            resetButton.setVisibility(View.GONE);
		    }

		    @Override
		    public void onPauseTimeout() {
	            runOnUiThread(() -> showResetButton());
		    }

		    // Fades the reset button in from transparent; its click handler hides it again.
		    private void showResetButton() {
			    resetButton.setAlpha(0.f);
			    resetButton.setVisibility(View.VISIBLE);
			    resetButton.animate().alpha(1.f).start();
		    }

		    @Override
		    public void onStateChanged(ARState arState, boolean remote) {
			    new StringBuilder("handleNewARState ").append(arState);
			    ARActivity.this.arState = arState;
			    if (isSavedInstanceState()) {
				    return;
			    }
	            runOnUiThread(() -> applyStateVisibility(remote));
		    }

		    private void applyStateVisibility(boolean remote) {
		    	onArStateVisibility(remote);
		    }

	    };
	    arEngine = new ArGameRenderer(arSession,
			    getResources().getColor(R.color.tab_main_navigation_bg_normal),
			    getResources().getColor(R.color.square_disabled_color),
			    getResources().getColor(R.color.maps_bubble),
			    this.isNewMessage(),
			    engineListener,
			    location,
			    arBottom);
	    // The scene's create() loads the base model only when it is asked for by name.
	    arEngine.setModelName("cysavik_base_model.g3db");
	    arView = initializeForView(arEngine, config);
        arEngine.listener = new ArGameRenderer.ArHolderCallbacks() {
            @Override
            public void onHolderClick(TYPE holder, int position, @Nullable ArContent content) {
                switch (holder) {
                    case MEDIA: {
	                    // Media clicks go to the UI thread first because they may trigger a
	                    // storage permission request and the gallery.
	                    ARActivity.this.runOnUiThread(() -> handleHolderClick(position, content, holder));
                        break;
                    }
                    case TITLE:
                    case TEXT: {
	                    ARActivity.this.showArContent(position, content, holder);
                        break;
                    }
                    default:
                }
            }

            private void handleHolderClick(int position, ArContent content, TYPE holder) {
                // When requestPermissions returns false, the click is saved in the pending fields
                // and replayed by onPermissionGranted for request 110.
                if (!ARActivity.this.permissionHelper.requestPermissions(new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE}, 110, null)) {
                    ARActivity.this.pendingPosition = position;
                    ARActivity.this.pendingContent = content;
                    ARActivity.this.pendingType = holder;
                    return;
                }
                ARActivity.this.showArContent(position, content, holder);
            }

			@Override
			public void onHolderSelected(TYPE holder) {
				switch (holder) {
                     case MEDIA:
                     case TEXT:
                     case TITLE:
                         final EditMediaFragment editor = findArFragment();
                         if (editor != null) {
	                         editor.hideOnMainThread();
                         }
                         break;
	                 default:
				}
			}
		};
		// A gallery result that arrived before the engine existed is applied now that arEngine is
		// set.
		if (pendingIntentAction != null) {
			pendingIntentAction.run();
			pendingIntentAction = null;
		}

	    getFragmentManager().addOnBackStackChangedListener(this);

	    // Input and audio are taken from game only after initializeForView has run.
	    gameInput = game.input;
	    gameAudio = game.audio;

        if (game.view instanceof SurfaceView) {
            ((SurfaceView) game.view).getHolder().setFormat(PixelFormat.RGBA_8888);
        }
        game.view.setKeepScreenOn(true);
	    gameContainer = (FrameLayout) findViewById(R.id.libgdx_view);
        // The view is added only to an empty container, so the container never holds two renderer
        // views.
        if (gameContainer.getChildAt(0) == null) {
            gameContainer.addView(arView, 0);
        }
			new StringBuilder(" Utils.getSoftKeysHeight() ").append(AppUtils.getNavBarHeight(getWindowManager()))
					.append(" mLocationDelegate exist ").append(locationDelegate != null);
        // Tracking runs only for states that called readLocation. Positions go to the engine, and
        // distance changes go to onDistanceChanged.
        if (locationDelegate != null) {
	        locationDelegate.connectWithMapper(this, this::onLocationChanged,
			        this::handleLocationError, new LocationConfig());
	        locationDelegate.setTarget(location.latitude, location.longitude, this::onDistanceChanged);
        }
    }

    /**
     * Backend work is moved to the main handler and then passed to postRunnable.
     */
    private void postToDrawing(Runnable runnable) {
	    CysavikApp.getInstance().mainHandler.post(() -> runSafely(runnable));
    }

    private void runSafely(Runnable r) {
    	postRunnable(r);
    }

    private void onLocationChanged(Location location) throws Exception {
        arEngine.onNewLocation(location);
    }

    /**
     * Ignored without sensors. Only whole metres count: 12.3 then 12.9 both give 12 and cause no
     * update, while 13.1 changes it. The text goes to slot 5, then the raw value is forwarded to
     * the engine.
     */
    private void onDistanceChanged(Float meters) throws Exception {
        if (!hasSensors) {
            return;
        }
        if (distance != meters.intValue()) {
            distance = meters.intValue();
            new StringBuilder("mLocationDelegate mDistance = ").append(distance);
            setMoisheText(this.getString(R.string.distance_away, distance), Color.WHITE, 5, () -> notifyDistance(meters));
        }
    }

    /**
     * Exceptions thrown by the engine's distance listener are swallowed so they do not reach the
     * text callback.
     */
    private void notifyDistance(Float meters) {
        try{
        	arEngine.distanceListener().accept(meters);
        } catch (Exception ignored) {}
    }

    /**
     * Fades the reply button in from fully transparent.
     */
    private void showReplyButton() {
        replyButton.setAlpha(0.f);
        replyButton.setVisibility(View.VISIBLE);
        replyButton.animate().alpha(1.f).start();
	}

	/**
	 * The marker states set the slot 6 hint first (text for the placing variant, an empty string
	 * for the plain one). The remote flag is then used as the model-visibility value.
	 */
	protected void onArStateVisibility(boolean remote) {
		switch (arState) {
			case SHOWING_3D_MARKER_MOISHE_MESSAGE:
				showMoisheHint(false);
				break;
			case SHOWING_3D_MARKER_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE:
				showMoisheHint(true);
				break;
			default:
		}
		onModelVisibilityChanged(remote);
	}

	/**
	 * Only the two 3D marker states change the hint. The placing variant shows the stored
	 * placement hint while the model is hidden, when one exists. The plain marker state asks the
	 * user to look around.
	 */
	public void onModelVisibilityChanged(boolean isSurfaceVisible) {
        new StringBuilder("onChangeModelVisibility() isModelVisible = ").append(isSurfaceVisible)
                .append(" arState = ").append(arState);
        switch (arState) {
            case SHOWING_3D_MARKER_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE: {
				if (isSurfaceVisible) {
                    setDescriptionRes(R.string.empty);
                } else if (pendingTextRes != 0) {
					setDescriptionRes(pendingTextRes);
                } else {
                    setDescriptionRes(R.string.empty);
                }
                break;
            }
            case SHOWING_3D_MARKER_MOISHE_MESSAGE: {
                onModelTextChanged(isSurfaceVisible);
                break;
            }
			default:
        }
    }

    protected final void onModelTextChanged(boolean isModelVisible) {
        setDescriptionRes(isModelVisible?
                R.string.empty: R.string.marker_look_around);
    }

    /**
     * Only one dialog at a time. Cancelling or answering no closes the screen, and yes asks for
     * the camera permission. onPause dismisses an open dialog and finishes too.
     */
    final void showCameraPermissionDialog() {
    	if (cameraPermissionDialog != null && cameraPermissionDialog.isShowing()) {
    		return;
	    }
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setCancelable(true);
	    builder.setOnCancelListener(this::onCameraDialogCancel);
	    builder.setMessage(R.string.camera_permission_dialog);
	    builder.setPositiveButton(R.string.sharevk_ok, this::onCameraDialogPositive);
	    builder.setNegativeButton(R.string.location_access_no, this::onCameraDialogNegative);
	    cameraPermissionDialog = builder.create();
	    cameraPermissionDialog.show();
    }

	private void onCameraDialogCancel(DialogInterface dialog) {
		finish();
	}

	private void onCameraDialogPositive(DialogInterface dialogInterface, int i) {
		ARActivity.this.requestPermissions(new String[]{android.Manifest.permission.CAMERA});
	}

	private void onCameraDialogNegative(DialogInterface dialogInterface, int i) {
		finish();
	}

	public final void showMoisheHint(boolean b) {
		if (b) {
			setMoisheText(getString(R.string.moishe_dicovergeoar_afraid), Color.BLACK, 6, null);
		} else {
			setMoisheText("", Color.BLACK, 6, null);
		}
    }

	/**
	 * Only ApiException status codes are handled. A resolvable error opens the settings dialog
	 * with request 1, a failure to start it is ignored, and an unfixable setting shows a long
	 * toast.
	 */
	private void handleLocationError(Throwable throwable) {
		if (throwable instanceof ApiException) {
			switch (((ApiException) throwable).getStatusCode()) {
				case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
					try {
					  final ResolvableApiException resolvable = (ResolvableApiException) throwable;
					  resolvable.startResolutionForResult(ARActivity.this, 1);
					} catch (IntentSender.SendIntentException ignore) {}
					break;
				case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
					String errorMessage = "Location settings are inadequate, and cannot be fixed here. Fix in Settings.";
					Toast.makeText(ARActivity.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onPause() {
		new StringBuilder("onPause isFinishing ").append(isFinishing());
        // Fragments are removed only when the engine exists, since only it creates them.
        if (arEngine != null) {
            removeControlFragment();
            removeArContentFragment();
        }
		replyButton.setVisibility(View.GONE);
		replyButton.removeCallbacks(showReplyRunnable);
		super.onPause();
		// Skips the rest when onResume ran while finishing.
		if (!resumed) {
			return;
		}
        if (tutorialPopup != null && tutorialPopup.isShowing()) {
            tutorialPopup.dismiss();
        }
		// Leaving the screen while the camera dialog is open closes the activity.
		if (cameraPermissionDialog != null && cameraPermissionDialog.isShowing()) {
			cameraPermissionDialog.dismiss();
			finish();
		}
	}

    private void removeControlFragment() {
        Fragment controlFragment = findControlFragment();
        if (controlFragment != null) {
            removeFragment(controlFragment);
        }
    }

    @Nullable
    private Fragment findControlFragment() {
        // Same simple-name tag used when onModelReady adds the chooser.
        return getFragmentManager().findFragmentByTag(AnimationChooserFragment.class.getSimpleName());
    }

    private void removeArContentFragment() {
        final EditMediaFragment editor = findArFragment();
        if (editor != null) {
            removeFragment(editor);
        }
    }

    private void removeFragment(Fragment controlFragment) {
        // Commits normally; this is called from onPause and tracking-loss callbacks.
        getFragmentManager().beginTransaction().remove(controlFragment).commit();
    }

    @Override
    protected void onDestroy() {
		// Releases in order: listeners and the reply runnable, then pending handler messages on
		// the text input, then the engine and backend (paused before disposed), then the location
		// tracker and any queued work.
		super.onDestroy();
		new StringBuilder("onDestroy isFinishing ").append(isFinishing());
        sendButton.setOnClickListener(null);
		cancelReplyButton(true);
	    getFragmentManager().removeOnBackStackChangedListener(this);
        if (arTextInput.getHandler() != null) {
            arTextInput.getHandler().removeCallbacksAndMessages(null);
        }
        arTextInput = null;
        arEngine = null;
        if (arSession != null) {
            arSession.pause();
            arSession.dispose();
        }
        arSession = null;
        if (locationDelegate != null) {
        	locationDelegate.disconnect(this);
		}
        pendingRunnables.clear();
        pendingIntentAction = null;
    }

	/**
	 * A full cancel drops the runnable for good. A partial cancel keeps it so
	 * showAllContentsOfArObject can post it again after tracking returns.
	 */
	private void cancelReplyButton(boolean full) {
	    if (showReplyRunnable == null) {
	    	return;
	    }
	    replyButton.removeCallbacks(showReplyRunnable);
	    replyButton.clearAnimation();
	    if (full) {
		    showReplyRunnable = null;
	    }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
	        // The immersive flags are reapplied every time the window regains focus, along with
	        // keep-screen-on.
	        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
				        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				        View.SYSTEM_UI_FLAG_FULLSCREEN);
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Draws text by laying out the hidden EditText with this colour and these margins, then
     * capturing its drawing cache as a bitmap after a post so layout has run first. Titles are
     * single-line with a -200 left margin; body text wraps between 50dp and 100dp margins. Empty
     * text sends a null bitmap. The callback runs after the engine has the text.
     */
    public final void setArHolderText(final String text, final int position, final TYPE type, final int color, @Nullable final Runnable runnable) {
    	new StringBuilder("setTextToArHolder ").append(type).append(" text ").append(text);
	    arTextInput.setTextColor(color);
        final FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) arTextInput.getLayoutParams();
	    final int left, right;
        if (type.equals(TYPE.TITLE)) {
            left = -200;
            arTextInput.setSingleLine(true);
            right = 0;
        } else {
			left = AppUtils.dpToPx(50, getContext());
			right = AppUtils.dpToPx(100, getContext());
	        arTextInput.setSingleLine(false);
        }
        p.setMargins(left, 0, right, 0);
    	arTextInput.setLayoutParams(p);
		arTextInput.setText(text);
		arTextInput.post(new Runnable() {
			@Override
			public void run() {
				final Bitmap textBitmap;
                if (TextUtils.isEmpty(text)) {
	                textBitmap = null;
                } else {
	                arTextInput.setDrawingCacheEnabled(true);
	                arTextInput.buildDrawingCache();
	                Bitmap drawingCache = arTextInput.getDrawingCache();
	                // The cache is copied before caching is turned off, so the engine keeps its
	                // own bitmap.
	                textBitmap = drawingCache.copy(drawingCache.getConfig(), false);
	                arTextInput.setDrawingCacheEnabled(false);
                }
                switch (type) {
                    case TITLE: {
                    	new StringBuilder("setTextToArHolder  color = ").append(color);
	                    arEngine.setTitleToHolder(text, textBitmap, position, color);
                        break;
                    }
                    case TEXT: {
	                    arEngine.setTextToHolder(text, textBitmap, position);
                        break;
                    }
                    default:
                }
				if (runnable != null) {
					runnable.run();
				}
			}
		});
	}

    @Override
    public final boolean isSelected(String name) {
	    return arEngine.hasAnimation(name);
    }

    /**
     * Location at-place and city-tour placing states draw nothing but still run the callback, so
     * distances are still forwarded. Editor and regular-message states report and drop the request
     * without running it. All other states lay out the shared EditText as setArHolderText does:
     * slot 6 uses the title margins, other slots 15dp each side.
     */
    private void setMoisheText(final String text, final int color, final int position, @Nullable final Runnable runnable) {
        switch (arState) {
        	case CYSAVIK_IS_AT_PLACE_CITY_TOUR:
        	case SHOWING_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR:
            case CYSAVIK_IS_AT_PLACE_MOISHE_MESSAGE: {
				if (runnable != null) {
					runnable.run();
				}
                return;
            }
            case CREATING_MOISHE_MESSAGE:
	        case CREATING_REGULAR_AR_MESSAGE:
            case SHOWING_RECEIVED_REGULAR_AR_MESSAGE: {
                CysavikApp.reportNonFatal(new NonFatalException("ar wrong state"));
                return;
            }
            default: {
	            new StringBuilder("setMoishaText text ").append(text).append(" isPaused = ").append(isPaused());
		        arTextInput.setTextColor(color);
                final FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) arTextInput.getLayoutParams();
		        final int left, right;
                if (position != 6) {
	                left = AppUtils.dpToPx(15, getContext());
	                right = AppUtils.dpToPx(15, getContext());
                } else {
	                left = -200;
	                right = 0;
                }
                arTextInput.setSingleLine(false);
                p.setMargins(left, 0, right, 0);
                arTextInput.setLayoutParams(p);
                arTextInput.setText(text);
				arTextInput.post(() -> applyMoisheText(position, text, color, runnable));
            }
        }
    }

    /**
     * While paused, the whole setMoisheText call is queued under its slot and replayed from
     * onResume, because the shared EditText may be relaid out by then. Slot 5 is set at once and
     * slot 6 asynchronously; other slots reach no engine call. The callback runs even without an
     * engine.
     */
    private void applyMoisheText(int position, String text, int color, Runnable runnable) {
        if (isPaused()) {
	        pendingRunnables.put(position, () -> showMoisheText(text, color, position, runnable));
            return;
        }
        final Bitmap textBitmap;
        if (TextUtils.isEmpty(text)) {
            textBitmap = null;
        } else {
	        arTextInput.setDrawingCacheEnabled(true);
	        arTextInput.buildDrawingCache();
	        Bitmap drawingCache = arTextInput.getDrawingCache();
	        textBitmap = drawingCache != null ? drawingCache.copy(drawingCache.getConfig(), false) : null;
	        arTextInput.setDrawingCacheEnabled(false);
        }
        if (arEngine != null) {
            switch (position) {
	            case 5:
	                arEngine.setBitmapToHolder(text, textBitmap, position);
	                break;
	            case 6:
	                arEngine.setBitmapHolderAsync(text, textBitmap, position);
	                break;
	            default:
            }
        }
	    if (runnable != null) {
		    runnable.run();
	    }
    }

    private void showMoisheText(String text, int color, int position, Runnable runnable) {
	    setMoisheText(text, color, position, runnable);
    }

	@Override
	public final void updateSelection(List<String> activeAnimations, String thumbnail) {
		// The send button follows the selection only in new-message mode: an empty list disables
		// it.
		boolean empty = activeAnimations.isEmpty();
		arEngine.selectAnimation(activeAnimations, thumbnail);
		if (isNewMessage()) {
			AppUtils.setViewEnabledAlpha(sendButton, !empty);
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the location-settings resolution, and 200 is the gallery. A gallery pick
        // before the engine exists is queued as pendingIntentAction. The share chooser (1002)
        // finishes with result 77, and other requests, such as 300, forward any of the four listed
        // codes to this activity's caller.
        switch (requestCode) {
			case 1: {
				if (resultCode == Activity.RESULT_OK) {
					MessageHelper.showStringToastAt(R.string.location_nosignal, Toast.LENGTH_LONG, Gravity.TOP, AppUtils.dpToPx(60, getBaseContext()));
				}
				break;
			}
			case 200: {
				if (resultCode == Activity.RESULT_OK) {
					if (arEngine == null) {
						pendingIntentAction = () -> handleIntentResult(data);
						return;
					}
					handleGalleryResult(data, arEngine);
				}
				break;
			}
	        case 1002: {
	        	if (resultCode == 77) {
			        setResult(resultCode, data);
			        finish();
	        	}
                break;
	        }
            default: {
	            if (resultCode == 77 || resultCode == 300 || resultCode == 320 || resultCode == 1002) {
                    setResult(resultCode, data);
                    finish();
                }
                break;
            }
		}
    }

	private void handleIntentResult(Intent dataIntent) {
		handleGalleryResult(dataIntent, arEngine);
	}

	/**
	 * Only the first chosen URI is used, placed at the slot echoed back from openGallery (-1 when
	 * missing). Videos go by path, pictures by URI, and the video holder is refreshed either way.
	 */
	private static void handleGalleryResult(@NonNull Intent intent, @NonNull ArGameRenderer engine) {
		final boolean isVideo = intent.getBooleanExtra("is_video", false);
		final int position = intent.getIntExtra("348c7n5938745m89", -1);
		final ArrayList<Uri> filesPaths = intent.getParcelableArrayListExtra("f987a9fds7987sdf9a87df8");
		if (isVideo) {
			engine.playVideo(position, filesPaths.get(0).getPath(), null);
		} else {
			engine.showPicture(filesPaths.get(0), position);
		}
		engine.refreshVideoHolder();
	}

	/**
	 * Shows the holder kind that matches the content's type at the given slot.
	 */
	public final void setArHolderContent(int position, ArContent content) {
		arEngine.showHolderAsync(position, content.getType().getArBitmapHolder());
    }

    /**
     * Empty slots give null. Any type other than IMAGE is treated as video, so the casts depend on
     * each slot's content type matching its holder.
     */
    private static ARMediaAttach createMediaAttach(ArContent content) {
        if (content == null || content.isEmpty()) {
        	return null;
	    }
	    ARMediaAttach attach = new ARMediaAttach();
	    attach.setType(content.getType().toString());
	    if (content.getType() == ArContent.Type.IMAGE) {
            final ChatImage image = new ChatImage();
		    image.setLocal_path(((ImageArHolder.ImageContent) content).path);
            attach.setImage(image);
        } else {
            final ChatVideo video = new ChatVideo();
		    video.setOriginal_path(((VideoArHolder.VideoContent) content).path);
            attach.setVideo(video);
        }
        return attach;
    }

    /**
     * Title and text share the one hidden EditText, so chaining the title after the text keeps the
     * second layout from replacing the first before it is captured.
     */
    private void showAllContentsOfArObject() {
        if (!TextUtils.isEmpty(arObject.getText())) {
            // When body text exists, the title is drawn in the text's callback.
            setArHolderText(arObject.getText(), 2, TYPE.TEXT, Color.BLACK, () -> showTitleText());
        } else {
            showTitleText();
        }
        final List<ARMediaAttach> media = arObject.getMedia();
        if (media != null) {
            for (ARMediaAttach attach : media) {
                attach.__setDaoSession(CacheDatabase2.getCallbacks());
                // Left media goes to slot 0 and everything else to slot 1, matching the slots
                // onSendClick reads.
                final int position = !attach.isLeft() ? 1 : 0;
                if (attach.getType().equals(ArContent.Type.IMAGE.toString())) {
                    arEngine.showPicture(Uri.parse(attach.getImage().getLocal_path()), position);
                    continue;
                }
                arEngine.playVideo(position, attach.getVideo().getOriginal_path(), attach.getVideo().getUrl());
            }
        }
        // The reply button appears 5000 ms after content is drawn, and only when
        // scheduleReplyButton prepared it.
        if (showReplyRunnable != null) {
            replyButton.postDelayed(showReplyRunnable, 5000L);
        }
    }

    /**
     * True only with no parcelled object and a state outside the ten location-based viewing
     * states. For example, CREATING_MOISHE_MESSAGE without an object is new, and so is
     * SHOWING_RECEIVED_REGULAR_AR_MESSAGE when no object was passed.
     */
    private boolean isNewMessage() {
        return arObject == null
                && arState != ARState.SHOWING_LOAD_AR_MOISHE_MESSAGE
	            && arState != ARState.SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE
	            && arState != ARState.SHOWING_3D_MARKER_MOISHE_MESSAGE
	            && arState != ARState.SHOWING_3D_MARKER_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE
	            && arState != ARState.CYSAVIK_IS_AT_PLACE_MOISHE_MESSAGE
	            && arState != ARState.SHOWING_LOAD_AR_CITY_TOUR
	            && arState != ARState.SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR
	            && arState != ARState.SHOWING_3D_MARKER_CITY_TOUR
	            && arState != ARState.SHOWING_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR
	            && arState != ARState.CYSAVIK_IS_AT_PLACE_CITY_TOUR;
	}

	@Override
	public final void onPermissionGranted(final int requestCode) {
		// Request 110 replays the holder click saved by handleHolderClick, then clears it. A null
		// pendingType means nothing was saved.
		switch (requestCode) {
        	case 110: {
                if (pendingType == null) {
	                return;
                }
                showArContent(pendingPosition, pendingContent, pendingType);
                pendingPosition = 0;
                pendingContent = null;
                pendingType = null;
		        break;
	        }
		}
	}

	@Override
	public final io.reactivex.Flowable<Integer> observeDownloadProgress(@NonNull String name) {
		return null;
	}

	@Override
	public final io.reactivex.Flowable<Integer> observeProgress() {
		return null;
	}

	@Override
	public void onBackStackChanged() {
	    new StringBuilder("onBackStackChanged ").append(getFragmentManager().getBackStackEntryCount());
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			if (arEngine != null) {
				arEngine.setSceneTracking(false);
			}
		}
	}

	/**
	 * Set in onCreate before restoreState. It picks the sensor fallback and gates distance
	 * updates.
	 */
	protected boolean hasSensors;

	private Runnable showReplyRunnable;

	/**
	 * Zero means no placement hint has been received yet.
	 */
	private int pendingTextRes;
	boolean needShowTutorial;
	private boolean supportedARCore;

	private EditText arTextInput;

	private User otherUser;

	/**
	 * Holder click saved while the storage permission is pending, and cleared after its replay.
	 */
	private int pendingPosition;
	private ArContent pendingContent;
	private ArBitmapHolderFactory.TYPE pendingType;
	private AlertDialog cameraPermissionDialog;
	private boolean resumed;

	/**
	 * Queued moishe-text updates keyed by slot, so a later update for the same slot replaces the
	 * earlier one.
	 */
	private Map<Integer, Runnable> pendingRunnables;
	/**
	 * Gallery result waiting for the engine; it is run and cleared at the end of initArEngine.
	 */
	private Runnable pendingIntentAction;
	protected ARState arState;

	private ActivityPopupWindow tutorialPopup;
	private LatLng location;
	private LocationTracker locationDelegate;

	private View arLessDescription;
	private View replyButton;
	private View resetButton;

	private ArGameRenderer.ArStateCallbacks engineListener;

	private View sendButton;

	protected View progressView;
	protected TextView actionDescription;
	protected TextView titleView;
	protected ChatARObject arObject;
	/**
	 * Null until initArEngine attaches the renderer view; onResume and the tutorial use it to tell
	 * whether initialization has already happened.
	 */
	View arView;
}
