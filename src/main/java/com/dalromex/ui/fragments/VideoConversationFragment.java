/*
 * Video-call screen: a full-size remote video, a small local preview the user can drag, a bottom
 * control bar that fades out when idle, and an accept/decline panel for a request to switch to
 * video. Video tracks reach the views in two ways: initViews reads any track the session already
 * holds, and onResume and handleConnectedToRoom register track callbacks with CallSessionManager.
 * Each view gets at most one renderer until onDestroyView detaches the renderers and releases both
 * views. A self-reposting hide timer starts in initViews and is removed in onDestroy. Camera state
 * is re-read from the session on resume and on the off-camera toggle, and the opponent's camera
 * state arrives through FlagEvent.
 */
package com.dalromex.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.events.Event;
import com.cysavik.ui.MessageHelper;
import com.cysavik.util.AppUtils;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.dalromex.CallSessionManager;
import com.dalromex.LocalAppRTCAudioManager;
import com.dalromex.core.AppRTCAudioManager;
import com.dalromex.core.MediaStreamManager;
import com.dalromex.ui.activity.CallActivity;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

public class VideoConversationFragment extends BaseConversationFragment implements View.OnClickListener,
		MediaStreamManager.RTCClientVideoTracksCallbacks {
	private static final String TAG = "VideoConversationFragment";
	/**
	 * Pixel gap kept between the local preview and the container edges, also subtracted from the
	 * usable container width and height.
	 */
	private static final int PADDING = 16;
	private SurfaceViewRenderer mLocalVideoView;
	private SurfaceViewRenderer mRemoteVideoView;

	private ToggleButton mOffCameraToggle;
	private View mSwitchCameraToggle;
	private View mHangUpLayout;
	private View mVideoContainer;
	private View mLocalVideoContainer;
	private View mBottomContainer;
	private TextView mCallDescription;
	private View mCallDescriptionContainer;
	/**
	 * Non-null only while a show/hide fade is running; taps on the video area are ignored until
	 * its end listener clears it.
	 */
	private AnimatorSet mAnimatorSet;
	private boolean isFrontFacing = true;
	/**
	 * Time in milliseconds of the last interaction, reset on resume and on each tap of the video
	 * area; the hide timer measures 15 seconds from it.
	 */
	private long hideTimer;
	/**
	 * True when the last FlagEvent reported the opponent's camera as off; read when the user turns
	 * their own camera off.
	 */
	private boolean oppCameraDisable;
	private Runnable mHideButtonsTimer;
	/**
	 * Set once the preview has been shrunk to the framed box; only then does the preview shift up
	 * or down with the bottom bar.
	 */
	private boolean mLocalVideoViewSmall;
	private View switchCallTypeContainer;
	/**
	 * Keep a second renderer from being added to the same view; both are cleared only in
	 * onDestroyView.
	 */
	private boolean localVideoRendering, remoteVideoRendering;
	/**
	 * Kept so onDestroyView can remove exactly these renderers from these tracks.
	 */
	private VideoRenderer mLocalRenderer, mRemoteRenderer;
	private VideoTrack mLocalTrack, mRemoteTrack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Checks once a second and stops reposting once the screen is no longer added. Example:
		// last tap at t=0 with the bar visible; the first check after t=15 s passes and fires a
		// simulated tap, which fades the bar out.
		mHideButtonsTimer = new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					//if 15 seconds have passed and controls are visible then hide them
					if (System.currentTimeMillis() - hideTimer > 15 * DateUtils.SECOND_IN_MILLIS && mBottomContainer.getVisibility() == View.VISIBLE) {
						// Goes through the video area's click listener, so it does nothing while a
						// fade runs or the switch panel shows, and it also resets hideTimer.
						mVideoContainer.callOnClick();
					}
					//repeat
					CysavikApp.getInstance().mainHandler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
				}
			}
		};

	}

	@Override
	public void onResume() {
		new StringBuilder().append("onResume() isCameraEnable = ").append(CallSessionManager.getInstance().isCameraEnable());
		super.onResume();

		// Registered on each resume so tracks that become available while the screen is visible
		// are delivered here.
		applyVideoTrackCallbacks();
		// Restarts the idle count so the bar is not hidden right after returning to the screen.
		hideTimer = System.currentTimeMillis();

		boolean isCameraEnabled = CallSessionManager.getInstance().isCameraEnable();
		toggleCamera(isCameraEnabled);
	}

	@Override
	public void onPause() {
		// On pause only the camera-off state is re-applied; a running camera is left as it is.
		if (!CallSessionManager.getInstance().isCameraEnable()) {
			toggleCamera(false);
		}
		super.onPause();
		mBottomContainer.clearAnimation();
	}

	@Override
	protected void initViews(View view) {
		super.initViews(view);

		mBottomContainer = view.findViewById(R.id.bottom_container);
		switchCallTypeContainer = view.findViewById(R.id.switch_call_type_container);
		mHangUpLayout = view.findViewById(R.id.handUp_container);
		mCallDescriptionContainer = view.findViewById(R.id.call_description_container);
		mCallDescription = ((TextView) view.findViewById(R.id.call_description));
		mLocalVideoContainer = view.findViewById(R.id.local_video_container);
		mLocalVideoContainer.setVisibility(View.VISIBLE);

		mVideoContainer = view.findViewById(R.id.video_container);
		mVideoContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored during an animation and while the accept/decline panel is up,
				// so the bar cannot be toggled under it.
				if (mAnimatorSet != null) return;
				if (switchCallTypeContainer.getVisibility() == View.VISIBLE) return;

				hideTimer = System.currentTimeMillis();
				boolean isBottomDisplay = mBottomContainer.getVisibility() == View.VISIBLE;
				// A visible bar means forward=true, which hides it; a hidden bar is shown again.
				moveBottomLocalVideo(isBottomDisplay);
			}
		});

		mLocalVideoView = (SurfaceViewRenderer) view.findViewById(R.id.localVideoVidew);
		mRemoteVideoView = (SurfaceViewRenderer) view.findViewById(R.id.remoteVideoView);
		// Hardware scaling is turned on only from API 16 up.
		mLocalVideoView.setEnableHardwareScaler(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
		mRemoteVideoView.setEnableHardwareScaler(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
		mRemoteVideoView.setVisibility(View.VISIBLE);

		// Both renderers are initialized with the session's EGL context before any track is
		// attached to them further down.
		mLocalVideoView.init(CallSessionManager.getInstance().obtainEglBaseContext(), null);
		mRemoteVideoView.init(CallSessionManager.getInstance().obtainEglBaseContext(), null);
		// local view is drawn above the remote one
		mLocalVideoView.setZOrderMediaOverlay(true);
		updateVideoView();

		mOffCameraToggle = (ToggleButton) view.findViewById(R.id.offCameraToggle);
		mOffCameraToggle.setOnClickListener(this);

		mSwitchCameraToggle = view.findViewById(R.id.switchCameraToggle);
		mSwitchCameraToggle.setOnClickListener(this);

		view.findViewById(R.id.acceptVideo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Accepting tells the session, swaps the request panel for the normal controls,
				// clears the pending request and routes audio to the speakerphone.
				CallSessionManager.getInstance().answerVideoSwitch(true);
				showVideoRequest(false);
				actionButtonsEnabled(true);
				videoReq = false;

				CallSessionManager.getInstance().getAppRTCAudioManager().setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE, true, true);
				mCallDescriptionContainer.setVisibility(View.GONE);
			}
		});

		view.findViewById(R.id.declineVideo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallSessionManager.getInstance().answerVideoSwitch(false);
				mCallActivity.declineVideoSwitch();
			}
		});

		final boolean isCallWaiting = isCallWaiting();

		// Camera controls and the small draggable preview are enabled only when remote video is
		// shown and the call is not waiting.
		actionButtonsEnabled(showRemote && !isCallWaiting);

		new StringBuilder().append("mCallDescriptionContainer init views videoReq =").append(videoReq)
				.append(" showRemote ").append(showRemote);
		// The description panel is shown while a video request is pending, the remote video is not
		// shown, or the call is waiting; the call time text is blanked then.
		if (videoReq || (!showRemote || isCallWaiting)) {
			mCallDescriptionContainer.setVisibility(View.VISIBLE);
			mCallTime.setText("");
		} else {
			mCallDescriptionContainer.setVisibility(View.GONE);
		}


		// Without remote video, the text tells whether the other side requested video or this side
		// offered it.
		if (!showRemote) {
			if (videoReq) {
				mCallDescription.setText(R.string.call_switch_to_video_request);

			} else {
				mCallDescription.setText(R.string.call_switch_to_video_offer);
			}
		}

		new StringBuilder().append("getLocalVideoTrack exist = ").append(CallSessionManager.getInstance().getLocalVideoTrack() != null);
		// Tracks the session already holds are attached now instead of waiting for a callback; the
		// rendering flags stop a later callback from adding a second renderer.
		VideoTrack track = CallSessionManager.getInstance().getLocalVideoTrack();
		if (track != null) {
			onLocalVideoTrackReceive(track);
		}

		track = CallSessionManager.getInstance().getRemoteVideoTrack();
		if (track != null) {
			onRemoteVideoTrackReceive(track);
		}

		// A pending request replaces the bottom bar and hang-up button with the accept/decline
		// panel.
		showVideoRequest(videoReq);

		// The first idle check runs 5 seconds after the views are built; the runnable then repeats
		// every second.
		CysavikApp.getInstance().mainHandler.postDelayed(mHideButtonsTimer, 5 * DateUtils.SECOND_IN_MILLIS);
	}

	/**
	 * Shows or hides the accept/decline panel, with the bottom bar and hang-up layout taking the
	 * opposite visibility.
	 */
	private void showVideoRequest(boolean show) {
		if (show) {
			mBottomContainer.setVisibility(View.GONE);
			mHangUpLayout.setVisibility(View.GONE);
			switchCallTypeContainer.setVisibility(View.VISIBLE);

			GoogleAnalyticsTracker.sendScreenView("Video call incoming");
		} else {
			switchCallTypeContainer.setVisibility(View.GONE);
			mBottomContainer.setVisibility(View.VISIBLE);
			mHangUpLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Snaps the preview to the nearest corner after a drag, comparing the raw screen point with
	 * half the container. Example: container 1080 wide gives width 1064 and half 532; x=700 with a
	 * 300-wide view gives finalX 764, while x in the left half gives 16. The animation runs from
	 * the current drag offset to target minus margin. At the end, translation is zeroed and the
	 * target is written into the margins so layout keeps the position.
	 */
	private void moveVideoToCurrentPosition(final View v, final RelativeLayout.LayoutParams params, float x, float y) {

		int containerWidth = getContainerWidth();

		int containerHeight = getContainerHeight();
		int divideHeightResult = containerHeight / 2;
		int finalY;
		if (y > divideHeightResult) {
			finalY = containerHeight - v.getHeight();
		} else {
			finalY = 16;
		}

		int divideWidthResult = containerWidth / 2;
		int finalX;
		if (x > divideWidthResult) {
			finalX = containerWidth - v.getWidth();
		} else {
			finalX = 16;
		}

		final int finalTop = finalY;
		final int finalLeft = finalX;
		AnimatorSet moveAnimatorSet = new AnimatorSet();
		float valueX = v.getTranslationX();
		float finalValueX = finalLeft - params.leftMargin;

		float valueY = v.getTranslationY();
		float finalValueY = finalTop - params.topMargin;
		ObjectAnimator positionAnimatorX = ObjectAnimator.ofFloat(mLocalVideoContainer, "translationX", valueX, finalValueX);
		ObjectAnimator positionAnimatorY = ObjectAnimator.ofFloat(mLocalVideoContainer, "translationY", valueY, finalValueY);
		moveAnimatorSet.setDuration(getResources().getInteger(R.integer.call_fade_duration));
		moveAnimatorSet.play(positionAnimatorX).with(positionAnimatorY);

		moveAnimatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mLocalVideoContainer.setTranslationY(0);
				mLocalVideoContainer.setTranslationX(0);
				params.topMargin = finalTop;
				params.leftMargin = finalLeft;
				mLocalVideoContainer.setLayoutParams(params);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});

		moveAnimatorSet.start();
	}

	private int getContainerWidth() {
		return mVideoContainer.getWidth() - PADDING;
	}

	/**
	 * Usable height excludes the bottom bar only while it is visible. Example: 1920 tall with a
	 * visible 200-pixel bar gives 1920 - 200 - 16 = 1704.
	 */
	private int getContainerHeight() {
		int containerHeight = mVideoContainer.getHeight();
		if (mBottomContainer.getVisibility() == View.VISIBLE) {
			containerHeight -= mBottomContainer.getHeight();
		}
		containerHeight -= PADDING;

		return containerHeight;
	}

	/**
	 * forward=true fades the bar from 1 to 0 and mHandUpVideoCall from 1 to 0.5, then sets the bar
	 * GONE; forward=false reverses both fades.
	 */
	private void moveBottomLocalVideo(boolean forward) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLocalVideoContainer.getLayoutParams();

		mAnimatorSet = new AnimatorSet();
		float bottomAlphaStart, bottomAlphaEnd;
		float localVideoAlphaStart, localVideoAlphaEnd;
		if (forward) {
			bottomAlphaStart = 1;
			bottomAlphaEnd = 0;
			localVideoAlphaStart = 1;
			localVideoAlphaEnd = 0.5f;

			mAnimatorSet.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					mBottomContainer.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
		} else {
			// The bar is made visible before its alpha animation so the fade-in can be seen.
			mBottomContainer.setVisibility(View.VISIBLE);
			bottomAlphaStart = 0;
			bottomAlphaEnd = 1;
			localVideoAlphaStart = 0.5f;
			localVideoAlphaEnd = 1;
		}
		ObjectAnimator bottomContainerAnimator = ObjectAnimator.ofFloat(mBottomContainer, "alpha", bottomAlphaStart, bottomAlphaEnd);
		bottomContainerAnimator.setDuration(getResources().getInteger(R.integer.call_fade_duration));

		ObjectAnimator localVideoAnimator = ObjectAnimator.ofFloat(mHandUpVideoCall, "alpha", localVideoAlphaStart, localVideoAlphaEnd);
		localVideoAnimator.setDuration(getResources().getInteger(R.integer.call_fade_duration));

		int containerHeight = getContainerHeight();
		int localVideoContainerHeight = mLocalVideoContainer.getHeight();
		// A small preview whose bottom edge lies below half the usable height moves with the bar.
		// Example: height 1704 gives half 852, and topMargin 1400 plus a 300-pixel preview exceeds
		// it. The shift is down by the bar height when hiding and up by it when showing.
		if (params.topMargin + localVideoContainerHeight > containerHeight / 2 && mLocalVideoViewSmall) {
			float startValue = 0;
			float finalValue = forward ? mBottomContainer.getHeight() : -mBottomContainer.getHeight();

			ObjectAnimator positionAnimator = ObjectAnimator.ofFloat(mLocalVideoContainer, "translationY", startValue, finalValue);
			positionAnimator.setDuration(getResources().getInteger(R.integer.call_fade_duration));

			mAnimatorSet.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Height is recomputed after the fades, when the bar's visibility has changed,
					// so the preview is pinned to the bottom of the new usable area through its
					// top margin.
					mLocalVideoContainer.setTranslationY(0);
					int containerHeight = getContainerHeight();
					int localVideoContainerHeight = mLocalVideoContainer.getHeight();


					params.topMargin = containerHeight - localVideoContainerHeight;
					mLocalVideoContainer.setLayoutParams(params);
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});

			if (forward) {
				// When hiding, both fades run together and the move follows them; when showing,
				// the move runs first and the fades follow it.
				mAnimatorSet.play(positionAnimator).after(localVideoAnimator).after(bottomContainerAnimator);
			} else {
				mAnimatorSet.play(positionAnimator).before(localVideoAnimator).before(bottomContainerAnimator);
			}
		} else {
			mAnimatorSet.play(localVideoAnimator).with(bottomContainerAnimator);
		}


		mAnimatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Clearing the set lets the next tap start a new animation.
				mAnimatorSet = null;
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		mAnimatorSet.start();
	}

	@Override
	public void actionButtonsEnabled(boolean enabled) {
		super.actionButtonsEnabled(enabled);

		if (enabled) {
			mCallDescriptionContainer.setVisibility(View.GONE);

			mLocalVideoContainer.setBackgroundResource(R.drawable.call_video_frame);
			mLocalVideoViewSmall = true;
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLocalVideoContainer.getLayoutParams();
			layoutParams.height = (int) getResources().getDimension(R.dimen.local_video_height);
			layoutParams.width = (int) getResources().getDimension(R.dimen.local_video_width);
			layoutParams.topMargin = PADDING;
			layoutParams.leftMargin = PADDING;
			mLocalVideoContainer.setLayoutParams(layoutParams);
			int padding = (int) getResources().getDimension(R.dimen.local_video_container_padding);
			mLocalVideoContainer.setPadding(padding, padding, padding, padding);

			mLocalVideoContainer.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (v.getId() != R.id.local_video_container) {
						return false;
					}

					// The finger is placed at the preview's horizontal centre and two-thirds down
					// its height. Example: height 300 and rawY 1000 give y = 800.
					final int y = (int) event.getRawY() - (int) ((double) v.getHeight() / 1.5);
					final int x = (int) event.getRawX() - (v.getWidth() / 2);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();

					switch (event.getAction()) {
						case MotionEvent.ACTION_UP:

							moveVideoToCurrentPosition(v, params, event.getRawX(), event.getRawY());
							break;

						case MotionEvent.ACTION_MOVE:
							int finalX;
							// Clamps the drag into the container. Example: x=5 becomes 16; with
							// width 1064 and a 300-wide view, x=900 becomes 764.
							if (x < PADDING) {
								finalX = PADDING;
							} else {

								int containerWidth = getContainerWidth();

								if (v.getWidth() + x > containerWidth) {
									finalX = containerWidth - v.getWidth();
								} else {
									finalX = x;
								}
							}

							int finalY;
							if (y < PADDING) {
								finalY = PADDING;
							} else {

								int containerHeight = getContainerHeight();

								if (v.getHeight() + y > containerHeight) {
									finalY = containerHeight - v.getHeight();
								} else {
									finalY = y;
								}
							}

							// During a drag only translation changes and the margins stay fixed;
							// ACTION_UP then settles the margins through
							// moveVideoToCurrentPosition.
							v.setTranslationY(finalY - params.topMargin);
							v.setTranslationX(finalX - params.leftMargin);
							break;
						default:
							break;
					}


					// Every event on the preview is consumed, so touches on it never reach the
					// video area's click listener.
					return true;
				}
			});

		}
		AppUtils.setEnabledWithQuarterAlpha(mOffCameraToggle, enabled);
		AppUtils.setEnabledWithQuarterAlpha(mSwitchCameraToggle, enabled);
	}

	/**
	 * With the opponent's camera on, the description is hidden unless a video request is pending
	 * or the offer text is showing. With it off, the camera-off text is shown.
	 */
	private void prepareText(boolean isCameraEnabled) {
		new StringBuilder().append("mCallDescriptionContainer isCameraEnabled ").append(isCameraEnabled).append(" videoReq =")
				.append(videoReq).append(" showRemote =").append(showRemote);
		if (isCameraEnabled) {
			if (!videoReq && !mCallDescription.getText().toString().equals(getString(R.string.call_switch_to_video_offer))) {
				mCallDescriptionContainer.setVisibility(View.GONE);
				return;
			}
		} else {
			mCallDescriptionContainer.setVisibility(View.VISIBLE);
			mCallDescription.setText(getString(com.cysavik.cnsn.R.string.camera_turn_off));
		}
	}

	/**
	 * A true argument turns local video on, unchecks the off-camera toggle and enables camera
	 * switching; false hides the preview and dims the switch button. Nothing changes unless a call
	 * is in progress.
	 */
	private void toggleCamera(boolean isNewValueOffCamera) {
		new DisplayMetrics().setToDefaults();

		if (CallSessionManager.getInstance().isCalling()) {
			CallSessionManager.getInstance().setLocalVideoEnabled(isNewValueOffCamera);
			mOffCameraToggle.setChecked(!isNewValueOffCamera);
			AppUtils.setEnabledWithAlpha(mSwitchCameraToggle, isNewValueOffCamera);
			if (isNewValueOffCamera) {
				mLocalVideoContainer.setVisibility(View.VISIBLE);
				mLocalVideoView.setVisibility(View.VISIBLE);
			} else {
				mLocalVideoContainer.setVisibility(View.INVISIBLE);
				mLocalVideoView.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onLocalVideoTrackReceive(VideoTrack videoTrack) {
		VideoConversationFragment.class.getSimpleName();
		new StringBuilder().append(" onLocalVideoTrackReceive ").append(videoTrack != null).append(" thread = ").append(Thread.currentThread().getName()).append(" localVideoRendering = ").append(localVideoRendering);
		// The renderer is added only once per view, because these flags are only cleared in
		// onDestroyView.
		if (mLocalVideoView != null && !localVideoRendering) {
			localVideoRendering = true;
			fillVideoView(mLocalVideoView, videoTrack, true);
		}
	}

	@Override
	public void onRemoteVideoTrackReceive(VideoTrack videoTrack) {
		VideoConversationFragment.class.getSimpleName();
		new StringBuilder().append("video_debug onRemoteVideoTrackReceive ").append(videoTrack != null).append(" thread = ").append(Thread.currentThread().getName()).append(" remoteVideoRendering ").append(remoteVideoRendering);
		// Same single-renderer guard as for the local view.
		if (mRemoteVideoView != null && !remoteVideoRendering) {
			remoteVideoRendering = true;
			fillVideoView(mRemoteVideoView, videoTrack, false);
		}
	}

	/**
	 * Attaches a new renderer for the view to the track and stores the pair by view, so
	 * onDestroyView can detach it.
	 */
	private void fillVideoView(SurfaceViewRenderer videoView, VideoTrack videoTrack, boolean mirror) {
		VideoRenderer renderer = new VideoRenderer(videoView);
		videoTrack.addRenderer(renderer);
		if (videoView == mLocalVideoView) {
			mLocalRenderer = renderer;
			mLocalTrack = videoTrack;
		} else {
			mRemoteRenderer = renderer;
			mRemoteTrack = videoTrack;
		}
		new StringBuilder().append(mirror ? "local" : "remote").append(" Track is rendering");
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
			case R.id.offCameraToggle:
				if (CallSessionManager.getInstance().existSession()) {
					// True here means the camera is currently off and is being turned on.
					boolean isNewValueOffCamera = !CallSessionManager.getInstance().isCameraEnable();
					new StringBuilder().append("offCameraToggle isNewValueOffCamera = ").append(isNewValueOffCamera)
							.append(" oppCameraDisable = ").append(oppCameraDisable);
					toggleCamera(isNewValueOffCamera);
					// opponent camera disable and our camera also will disable
					if (!isNewValueOffCamera && oppCameraDisable) {
						((CallActivity) getActivity()).declineVideoSwitch();
					}
				}
				break;

			case R.id.switchCameraToggle:
				try {
					// A failed camera switch is reported, then retried once through a post; a
					// second failure shows a toast and is reported as well.
					switchCamera();
				} catch (Exception e) {
					CysavikApp.reportNonFatal(e);
					// retry once on the main thread
					CysavikApp.getInstance().mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// The retry is dropped if the screen has been detached meanwhile.
							if (AppUtils.isFragmentDetached(VideoConversationFragment.this)) {
								return;
							}
							try {
								switchCamera();
							} catch (Exception e) {
								MessageHelper.showStringToastDefault(R.string.something_wrong);
								CysavikApp.reportNonFatal(e);
							}
						}
					});
				}
				break;
			default:
				break;
		}


	}

	@Override
	protected void sendHangUpAnalytics() {
		GoogleAnalyticsTracker.sendEvent("Call", "Hang up", "Video");
	}

	private void switchCamera() {
		CallSessionManager.getInstance().switchCamera();
		// The facing flag is flipped locally rather than read back from the session, and the
		// preview is mirrored only while it is true.
		isFrontFacing = !isFrontFacing;
		mLocalVideoView.setMirror(isFrontFacing);
	}

	@Override
	protected void handleSwitchAudioChannel(@NonNull LocalAppRTCAudioManager audioManager) {
		// Audio output switching is left to the session rather than the passed audio manager.
		CallSessionManager.getInstance().switchAudioOutput();
	}

	@Override
	public void onDestroyView() {
		// Renderers are removed from their tracks before the views are released. Clearing the
		// flags lets a recreated view attach the tracks again; onResume registers the callbacks
		// again.
		super.onDestroyView();

		if (mLocalTrack != null && mLocalRenderer != null) {
			mLocalTrack.removeRenderer(mLocalRenderer);
		}
		if (mRemoteTrack != null && mRemoteRenderer != null) {
			mRemoteTrack.removeRenderer(mRemoteRenderer);
		}
		mLocalTrack = null;
		mLocalRenderer = null;
		mRemoteTrack = null;
		mRemoteRenderer = null;
		localVideoRendering = false;
		remoteVideoRendering = false;
		mLocalVideoView.release();
		mRemoteVideoView.release();
		clearVideoTrackCallbacks();
	}

	@Override
	public void onDestroy() {

		// Also clears the callbacks on the media stream manager and stops the hide timer so it
		// cannot run after destruction.
		MediaStreamManager streamManager = CallSessionManager.getInstance().getMediaStreamManager();
		if (streamManager != null) {
			streamManager.setRTCClientVideoTracksCallbacks(null);
		}

		CysavikApp.getInstance().mainHandler.removeCallbacks(mHideButtonsTimer);
		mHideButtonsTimer = null;
		super.onDestroy();
	}

	@Override
	protected void handleConnectedToRoom() {
		super.handleConnectedToRoom();
		// Callbacks are registered again once the room connection is made, so tracks created then
		// are delivered here.
		applyVideoTrackCallbacks();
	}

	private void applyVideoTrackCallbacks() {
		CallSessionManager.getInstance().setRTCClientVideoTracksCallbacks(this);
	}

	private void clearVideoTrackCallbacks() {
		CallSessionManager.getInstance().setRTCClientVideoTracksCallbacks(null);
	}

	private void updateVideoView() {
		mLocalVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
		mRemoteVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
		mLocalVideoView.setMirror(isFrontFacing);
	}

	@Override
	public void setMainText(String text) {
		mCallTime.stop();
		mCallDescription.setText(text);
		mCallDescriptionContainer.setVisibility(View.VISIBLE);
	}

	@Override
	protected TextView getTitleView() {
		return mCallDescription;
	}

	/**
	 * flag true means the opponent's camera is on. When both the opponent's camera and this side's
	 * camera are off, the activity declines the video switch.
	 */
	public void onEventMainThread(Event.FlagEvent flag) {
		new StringBuilder().append("ToggleCamera oppCameraDisable = ").append(!flag.flag);
		oppCameraDisable = !flag.flag;
		prepareText(flag.flag);
		if (flag.flag || CallSessionManager.getInstance().isCameraEnable()) {
			return;
		}
		((CallActivity) getActivity()).declineVideoSwitch();
	}

	/**
	 * Creating a chat also leaves video through the activity's decline path.
	 */
	public void onEventMainThread(Event.ChatCreatedEvent chatCreatedEvent) {
		mCallActivity.declineVideoSwitch();
	}

	@Override
	protected int getContentView() {
		return R.layout.fragment_conversation_video;
	}

	@StringRes
	@Override
	protected int getTitle() {
		return R.string.calling;
	}

	/**
	 * Left empty, so this screen adds no behaviour here.
	 */
	@Override
	protected void setEnabledDynamicToggle() {
	}

	private enum CameraState {
		NONE,

		/**
		 * user disable camera
		 */
		DISABLED_FROM_USER,

		/**
		 * user enable camera
		 */
		ENABLED_FROM_USER
	}
}
