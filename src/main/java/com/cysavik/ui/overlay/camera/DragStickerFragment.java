/*
 * Keeps stickers and one audio attachment over a photo, where they can be dragged, pinched,
 * rotated, tapped, or dropped on a trash view to delete them. One touch listener on the drag
 * container finds the touched item and keeps it for the rest of the gesture. It sends two-finger
 * events to that item for scaling and rotation and passes every event to the container for plain
 * dragging. A main-thread poller fades a shadow overlay in while touches are recent and out once
 * 700 ms pass without one. The stickers list stays index-aligned with the editor's shared
 * sticker-name list, and buildStickerFrames turns each sticker into a normalised Frame whose
 * bitmap arrives once every loader has emitted.
 */
package com.cysavik.ui.overlay.camera;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telrorix.presentation.post_proc.EditorPostProcessingActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ChatAudio;
import com.cysavik.database2.Sticker;
import com.cysavik.ui.overlay.view.DragFrameLayout;
import com.cysavik.ui.overlay.view.OverlayGridView;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.sticker.ResizableSticker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.overlay.GestureState;
import com.cysavik.util.ids.AnimatedStickerLoader;
import com.cysavik.util.image.ImageOptions;
import com.pribelio.data.model.Frame;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.reactivestreams.Publisher;

/**
 * This fragment holds draggable stickers and an optional audio attachment over an image.
 */
public class DragStickerFragment extends Fragment {
	/**
	 * Main-looper handler created in onCreate; it runs alphaPoller every 100 ms between onStart
	 * and onStop.
	 */
	private Handler handler;
	/**
	 * Posted in onStart and removed in onStop and onDestroyView. The touch listener stamps its
	 * lastTouchTime, resetPollTimer zeroes it, and onDestroy drops the reference.
	 */
	private PollRunnable alphaPoller;

	private ObjectAnimator inverseShowAnimator;
	private ObjectAnimator inverseHideAnimator;
	/**
	 * The shadow animators fade over 200 ms, and setShadowVisible starts them only from a fully
	 * settled alpha.
	 */
	private ObjectAnimator shadowShowAnimator;
	private ObjectAnimator shadowHideAnimator;

	/**
	 * release() runs before setSticker so a reused view is reset before it is rebound. The tag is
	 * the sticker name without its prefix, and the view ends by starting its animation.
	 */
	public static void bindSticker(ResizableSticker stickerView, Sticker sticker) {
		stickerView.setVisibility(View.VISIBLE);
		stickerView.release();
		stickerView.setSticker(sticker);
		stickerView.setTag(sticker.getNameWithoutPrefix());
		stickerView.startAnimation();
	}

	/**
	 * The limits are applied only while the view has height 0, which is the case in addSticker,
	 * where this is called right after addView and before any layout pass.
	 */
	public static void initStickerScale(ResizableSticker stickerView) {
		if (stickerView.getHeight() == 0) {
			stickerView.setMinScaleFactor(0.5f);
			stickerView.setMaxScaleFactor(1.5f);
		}
	}

	private View trashView;

	private View shadowView;

	/**
	 * One list instance is cleared and refilled on each buildStickerFrames call and then emitted
	 * as-is, so a later call changes the list an earlier subscriber received.
	 */
	private List<Frame> frameList;
	/**
	 * Loaders are appended on every frame build and cancelled together in onDestroy.
	 */
	public  List<AnimatedStickerLoader> frameTasks;
	private Vibrator vibrator;
	/**
	 * Overlap state from the previous move event, so prepareDelete animates only when the state
	 * flips.
	 */
	private boolean lastIsInTrash;

	public DragFrameLayout   dragLayout;
	public CustomImageView   squareImage;
	public View              layerView;
	public DragListener      listener;
	//layout width / height
	private int              lastWidth, lastHeight;
	public AudioOverlayView  audioView; //only one per fragment
	private List<Object> pendingList;
	public List<ResizableSticker> stickers;
	public String imagePath;
	public boolean disableCycling;
	/**
	 * Read from the "top_offset" argument and handed to the drag layout negated.
	 */
	private int topOffset;
	private boolean hasInverseShadow;
	private int leftMargin, topMargin;
	/**
	 * Guards the trash fade so it starts once per show or hide instead of on every move event.
	 */
	private boolean trashVisible;
	/**
	 * Set to the time at which the last buildStickerFrames call began.
	 */
	long prepareTime;


    /**
     * Holds the fragment weakly, so the self-reposting loop does not keep a destroyed fragment
     * reachable. It stops once the fragment is collected or its callbacks are removed.
     */
    private static final class PollRunnable implements Runnable {
		long lastTouchTime;
		private WeakReference<DragStickerFragment> ownerRef;

		public PollRunnable(DragStickerFragment ownerRef) {
			this.ownerRef = new WeakReference<>(ownerRef);
		}

		@Override
		public void run() {
			DragStickerFragment owner = ownerRef.get();
			if (owner != null) {
				// With a touch at t, a poll at t+500 shows the shadow and a poll at t+800 hides
				// it. After resetPollTimer sets the time to 0, the next poll always hides it.
				if (System.currentTimeMillis() - lastTouchTime > 700) {
					owner.setShadowVisible(false);
				} else {
					owner.setShadowVisible(true);
				}

				owner.handler.postDelayed(this, 100);
			}
		}
	}

    /**
     * Emulates full gesture cycle on drag layout
     *
     * @param event simulated motion
     * @return true if a draggable view handled the touch
     */
	public final boolean dispatchTouch(MotionEvent event) {
		// Passes dragLayout as the touched view, so the listener also forwards the event to the
		// layout's onTouchEvent. Simulated and real touches share the listener's gesture state.
		return touchListener.onTouch(dragLayout, event);
	}

    /**
     * Enables or disables audio playback for audio attachment (if it is present)
     *
     * @param enable whether enable audio
     */
	public final void setAudioPlayback(boolean enable) {
		// audioView is null when no audio was attached or after the trash deleted it.
		if (audioView != null) {
			if (enable) {
				audioView.startSound();
			} else {
				audioView.stopSound();
			}
		}
	}
    /**
	 * This listener finds touched view (sticker or audio attachment) and sends all touch events
	 * to it (including touches outside of the view, ie by layout)
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		// A move counts as a drag once it passes 20 px from the down point, and move events more
		// than 300 ms after the down show the trash.
		final int   longPressDistance = 20;
		final int   longPressDelay    = 300;
		// Set on any move event but only logged; isMove is what decides between a tap and a drag.
		boolean     factMove;
		boolean     isMove;
		// Computed on each single-finger move event and read on ACTION_UP to decide deletion.
		boolean     overlapping;

		// The item captured for the current gesture. It is kept while the finger is off its bounds
		// and cleared on ACTION_UP.
		DraggableView draggable;
		long downTime;
		float lastX;
		float lastY;
		float downX;
		float downY;
		Rect  hitRect = new Rect();
		boolean longPressed;
		
		// Previous pinch angle in degrees. angleInitialized is false until the first two-finger
		// event of a pinch sets a baseline.
		private int lastAngle;
		private boolean angleInitialized;

		@SuppressWarnings("deprecation")
		@Override
		public final boolean onTouch(View view, MotionEvent event) {
			// Without an attached fragment, getView and getResources are not usable, so the touch
			// is declined.
			if (!isAdded()) return false;
			//localize touch event
			int x = Math.round(event.getX()) - (getResources().getDisplayMetrics().widthPixels - getView().getWidth())
					/ 2;
			int y = Math.round(event.getY()) - (getResources().getDisplayMetrics().heightPixels - getView().getHeight())
					/ 2;
			// Coordinates are shifted by half the difference between screen and fragment-view
			// size, as if the view were centred on screen. For example, a 1080-wide screen and a
			// 1000-wide view move x left by 40.
			float currX = x;
			float currY = y;

			// Returns the first sticker in list order whose hit rect contains the point, and
			// otherwise the audio view.
			DraggableView draggableView = findClickedView(currX, currY);
			Rect        clickedRect = new Rect();

			new StringBuilder("dragLayout custom onTouch X ").append(event.getX()).append(" Y ").append(event.getY())
					.append(" recalc x ").append(x)
					.append(" y ").append(y).append(" draggableView touch ").append(draggableView != null);
			if (draggableView == null) {
				//if move already started just keep moving this view even if pointers have left
				draggableView = draggable;
			} else draggable = draggableView;

			// Without a hit or a captured item, control falls to the empty-space branch at the
			// end.
			if (draggableView != null) {
				// Marks a recent touch so the poller shows the shadow.
				alphaPoller.lastTouchTime = System.currentTimeMillis();
				new StringBuilder("draggableView event.getAction() ").append(event.getAction());
                // Only exactly two pointers count as multi-touch; three or more go through the
                // single-finger path.
                boolean isMultiTouch = event.getPointerCount() == 2;
                if (isMultiTouch) {
                    // Aborting the layout's drag helper keeps plain dragging from moving the item
                    // during a pinch.
                    dragLayout.dragHelper.abort();
                }
				if (isMultiTouch) {
					// found two fingers here, tell it to sticker view
					draggableView.handleTouch(event);
					//mark that a pinch gesture happened
					GestureState flipper = CysavikApp.getInstance().getSyncHelper();
					if (!flipper.pinching) {
						flipper.pinching = true;
					}

					// also calculate sticker rotation angle
					int x2 = Math.round(event.getX(1)) - (getResources().getDisplayMetrics().widthPixels - getView()
							.getWidth()) / 2;
					int y2 = Math.round(event.getY(1)) - (getResources().getDisplayMetrics().heightPixels - getView()
							.getHeight()) / 2;
					// The midpoint of the two fingers is the pivot. deltaX and deltaY run from it
					// to the second finger.
					int centerX = (x + x2) / 2;
					int centerY = (y + y2) / 2;
					double deltaX = x2 - centerX;
					double deltaY = y2 - centerY;
					// This reduces to |dy| / sqrt(dx²+dy²), the absolute cosine against the
					// vertical: dx=30 and dy=40 give 0.8. When dy is 0 the quotient is NaN, and
					// the int cast below turns it into 0.
					double cos = deltaY * deltaY / Math.sqrt((deltaX * deltaX + deltaY * deltaY) * deltaY * deltaY); //cos(angle)
					// acos(0.8) is about 36.87°, which truncates to 36. It becomes -36 when the
					// first finger is right of the second.
					int angle = (int) Math.toDegrees(Math.acos(cos) * (x < x2 ? 1 : -1));

					if (!angleInitialized) {
						lastAngle = angle;
						angleInitialized = true;
					} else {
						//if cos goes beyond direction the result will be = 0. use last known angle instead
						if (angle == 0) {
							angle = lastAngle;
						}

						//if second finger is higher we need to subtract calculated angle from 180 because
						//it will be negative and causes sudden direction jump
						if (y < y2) {
							angle = 180 - angle;
						}

						//make minimal increment\decrement of sticker angle
						draggableView.rotateBy((int) Math.signum(angle - lastAngle) * 2);
						lastAngle = angle;
					}
				} else {
					// Any single-finger event clears the baseline, so the next pinch starts from
					// its own first angle.
					angleInitialized = false;
				}

				// Scaling is on only while a two-finger event is being handled.
				draggableView.setScaling(isMultiTouch);

				// pass full event to the layout for normal drag processing
				view.onTouchEvent(event);

				// Two-finger events return here and never reach the tap, trash or delete logic.
				if (isMultiTouch) {
					return true;
				}

				// getAction() is not masked, so pointer-down and pointer-up events of extra
				// fingers carry index bits and fall to default.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Resets the drag state of the previous gesture and records where and when
						// this one began.
						isMove = false;
						factMove = false;
						lastX = 0;
						lastY = 0;
						downX = currX;
						downY = currY;
						downTime = System.currentTimeMillis();
						break;

					case MotionEvent.ACTION_MOVE:
						factMove = true;
						// The 20 px threshold applies to the distance from the down point.
						if (Math.abs(downX - currX) > longPressDistance || Math.abs(
								downY - currY) > longPressDistance) {
							isMove = true;
						}

                        //handle long press for draggable view
                        if (System.currentTimeMillis() - downTime > longPressDelay) { //long press event
                            listener.onDraggingChanged(true);
                            longPressed = true;
                            if (!trashVisible) {
                                trashVisible = true;
                                trashView.animate()
                                        .alpha(1)
                                        .setDuration(250)
                                        .start();
                            }
                        }

                        //first check if we're dragging it onto the trash to delete
                        if (trashView.getAlpha() > 0) {
                            View dragged = draggable.getView();
                            overlapping = dragged.getLeft() < trashView.getLeft() + trashView.getLayoutParams().width
                                    && dragged.getLeft() + dragged.getLayoutParams().width > trashView.getLeft()
                                    && dragged.getTop() < trashView.getTop() + trashView.getLayoutParams().height
                                    && dragged.getTop() + dragged.getLayoutParams().height > trashView.getTop();
                        } else {
                            overlapping = false;
                        }
                        new StringBuilder("checkViewsOverlapping ").append(overlapping);
                        // Called on every move event; prepareDelete itself animates only when the
                        // overlap state changes.
                        prepareDelete(draggableView.getView(), overlapping);
                        break;

					case MotionEvent.ACTION_UP:
						// Clears the long-press and pinch state so the next gesture starts fresh.
						longPressed = false;
						angleInitialized = false;
						lastAngle = 0;
						downTime = System.currentTimeMillis();

						listener.onDraggingChanged(false);
						if (trashVisible) {
							trashVisible = false;
							trashView.animate()
									.alpha(0)
									.setDuration(250)
									.start();
						}

						new StringBuilder("ACTION_UP factMove ").append(factMove).append(" isMove ").append(isMove);
						// A release with no move past 20 px, inside the item's hit rect, counts as
						// a tap; only sticker taps are reported.
						if (!isMove) {
							draggableView.getHitRect(clickedRect);
							if (clickedRect.contains(x, y) && draggableView.isSticker()) {
								draggableView.getSticker();
								listener.onStickerTapped();
							}
						}

						// delete dragged out sticker
						if (overlapping && trashView.getAlpha() != 0) {
							// Deletion needs both the overlap from the last move and a trash alpha
							// that is still non-zero.
							overlapping = false;

							View dragView = draggableView.getView();
							new StringBuilder("removeView ").append(draggableView.hashCode()).append(" size ").append(
									stickers.size());
							// The view leaves both the layout's children and its draggable list.
							dragLayout.removeView(dragView);
							dragLayout.views.remove(dragView);

							draggableView.release();
							if (draggableView.isSticker()) { //delete view
								// The shared name list is trimmed at the same index, which depends
								// on addSticker appending to both lists together.
								int index = stickers.indexOf(draggableView.getStickerView());
								stickers.remove(index);
								EditorPostProcessingActivity.Companion.getStickerNames().remove(index);
								listener.onStickersCountChanged(stickers.size());
							} else {
								// Deleting the audio removes its file at the stored path and
								// clears the field, so getAudioFileUrl then returns null.
								new File(audioView.audio.getFile_url()).delete();
								audioView = null;
								listener.onStickerRemoved();
							}
                            if (vibrator != null && vibrator.hasVibrator()) {
                                vibrator.vibrate(200);
                            }
						}

						// Releases the capture so the next gesture looks up its own item.
						draggable = null;
						break;

					default:
						break;
				}
			} else {
				// Empty space with nothing captured: unless a long press is active, dragging is
				// reported off and the trash is hidden. Returning false lets the layout's own
				// onTouchEvent handle the touch.
				downTime = 0;
				if (!longPressed) { //reset animations for empty space
					listener.onDraggingChanged(false);

					overlapping = false;
					if (trashVisible) {
						trashVisible = false;
						trashView.animate()
								.alpha(0)
								.setDuration(250)
								.start();
					}
				}
				return false;
			}

			lastX = currX;
			lastY = currY;
			return true;
		}

		/**
		 * Animates given view and trash relative to each other
		 *
		 * @param draggableView dragged draggableView
		 * @param isInTrash     true if draggableView is in trash area
		 */
		private void prepareDelete(View draggableView, boolean isInTrash) {
			new StringBuilder("remove_sticker prepareDelete isInTrash ").append(isInTrash).append(" lastIsInTrash ").append(
					lastIsInTrash);

			//only animate when state changed since last iteration
			if (isInTrash) {
				if (!lastIsInTrash) {
					lastIsInTrash = true;

					trashView.animate()
							.scaleX(1.4f)
							.scaleY(1.4f)
							.setDuration(200)
							.start();
					draggableView.animate().scaleX(0.5f).scaleY(0.5f).setDuration(200).start();
				}
			} else if (lastIsInTrash) {
				lastIsInTrash = false;
				trashView.animate()
						.scaleX(1)
						.scaleY(1)
						.setDuration(200)
						.start();
				draggableView.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
			}
		}

		/**
         * @param currX touched x
         * @param currY touched y
         * @return draggable view under finger or null if none of views was touched
         */
		private DraggableView findClickedView(float currX, float currY) {
			// One Rect is reused for every hit test, and each rect goes through
			// AppUtils.normalizeRect before the test.
			Rect        itemRect = new Rect();
			DraggableView clicked = null;
			// The first match in list order wins, so when stickers overlap, the one added earliest
			// is picked.
			for (ResizableSticker it : stickers) {
				it.getHitRect(itemRect);
	            AppUtils.normalizeRect(itemRect);
                new StringBuilder("findClickedView rect ").append(itemRect);
                if (itemRect.contains(Math.round(currX), Math.round(currY))) {
                    clicked = it;
                    break;
                }
			}

			// The audio view is tested only when no sticker contains the point.
			if (clicked == null && audioView != null) {
				audioView.getHitRect(itemRect);
                AppUtils.normalizeRect(itemRect);
                if (itemRect.contains(Math.round(currX), Math.round(currY))) {
                    clicked = audioView;
                }
			}

			return clicked;
		}
	};

    /**
     * Set new layout dimensions and resize all stickers and audio attachment to proportionally fit new area
     *
     * @param width  layout width
     * @param height layout height
     */
	public final void updateSize(final int width, final int height) {
		// getView() must be non-null, so this works only after onCreateView.
		new StringBuilder("check_size updateSize width=").append(width).append(" height=").append(height);

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getView().getLayoutParams();
		params.height = height;
		params.width = width;
		getView().setLayoutParams(params);

		//reset trash view location
		params = (FrameLayout.LayoutParams) trashView.getLayoutParams();
		// The trash sits 10% of the new height above the bottom; a height of 1200 gives a margin
		// of 120.
		params.bottomMargin = (int) (0.1 * height);
		trashView.setLayoutParams(params);

		// The old size is captured before being overwritten, because the posted rescale needs both
		// sizes.
		final int oldWidth = lastWidth;
		final int oldHeight = lastHeight;
		lastWidth = width;
		lastHeight = height;

		if (stickers.size() > 0 || audioView != null) {
			// The rescale runs later from the layout's message queue, after the new layout params
			// are set.
			dragLayout.post(() -> { //move existing views to new size proportions
                rescaleStickers(oldWidth, oldHeight, width, height);
            });
		} else {
			lastWidth = width;
			lastHeight = height;
		}
	}

    /**
     * Rescales every sticker and then the audio view, if any, and then reports the sticker count
     * to the host.
     */
    private void rescaleStickers(int oldWidth, int oldHeight, int width, int height) {
        for (int i = 0; i < stickers.size(); i++) {
            rescaleView(stickers.get(i), oldWidth, oldHeight, width, height);
        }

        if (audioView != null) {
            rescaleView(audioView, oldWidth, oldHeight, width, height);
        }

        listener.onStickersCountChanged(stickers.size());
    }

    /**
     * Recalculates margins and size of sticker and positions it appropriately
     *
     * @param original      sticker view
     * @param oldWidth      old width
     * @param oldHeight     old height
     * @param width         new width
     * @param height        new height
     */
    private void rescaleView(DraggableView original, int oldWidth, int oldHeight, int width, int height) {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) original.getView().getLayoutParams();
        new StringBuilder("lastWidth ").append(oldWidth)
                .append(" lastHeight ").append(oldHeight)
                .append(" width ").append(width).append(" height ").append(height);

		// Margins keep their fraction of the container. A leftMargin of 200 in 800 is 0.25, which
		// becomes 250 in 1000.
		float leftCoeff = layoutParams.leftMargin / (float) oldWidth;
		float topCoeff = layoutParams.topMargin / (float) oldHeight;
		layoutParams.leftMargin = (int) (width * leftCoeff);
        new StringBuilder("leftCoeff ").append(leftCoeff).append(" leftMargin ").append(layoutParams.leftMargin);
        layoutParams.topMargin = (int) (height * topCoeff);

        original.getView().setLayoutParams(layoutParams);
        // The width scales by new/old; 150 at 800 becomes 150 / 0.8 = 187.5, which is cast to 187.
        original.setNewWidth((int) (layoutParams.width / (oldWidth / (float) width)));

		// The view is detached from any parent, re-added to dragLayout and registered again as
		// draggable.
		ViewGroup parent = (ViewGroup) original.getView().getParent();
		if (parent != null) {
			parent.removeView(original.getView());
		}

		dragLayout.addView(original.getView());
		dragLayout.addDraggable(original.getView());
	}

    /**
     * Implemented by the host activity, which onAttach casts to this type.
     */
    public interface DragListener {
        int getMaxStickers();

        void onStickersCountChanged(int count);

		void onStickerRemoved();

        void onStickerTapped();

        void onAudioTapped();

        void onBackgroundChanged();

        boolean isDragAllowed();

        void onDraggingChanged(boolean isDragging);
    }

	/**
	 * A sticker chosen in a panel goes in the middle of the photo, sized as the editor sizes one,
	 * and the host hears of the change. A request takes the first sticker.
	 */
	public final void addSticker(Sticker sticker) {
		final ResizableSticker stickerView = new ResizableSticker(getActivity());
		// The side is the smaller of 35% of the container's shorter side and 120 dp. In a 1000x800
		// container at density 3, that is min(280, 360) = 280, and the left margin is 500 - 140 =
		// 360.
		final int size = Math.min((int) (Math.min(dragLayout.getWidth(), dragLayout.getHeight()) * 0.35f), AppUtils.dpToPx(120, getActivity()));
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
		params.leftMargin = dragLayout.getWidth() / 2 - size / 2;
		params.topMargin = dragLayout.getHeight() / 2 - size / 2;
		stickerView.setLayoutParams(params);
		dragLayout.addView(stickerView);
		// Runs before layout, while the height is still 0, so the scale limits always apply here.
		initStickerScale(stickerView);
		stickers.add(stickerView);
		// kept index-aligned with stickers, as the trash removes both at one index
		EditorPostProcessingActivity.Companion.getStickerNames().add(sticker.getName());
		dragLayout.addDraggable(stickerView);
		bindSticker(stickerView, sticker);
		listener.onBackgroundChanged();
	}

    public final boolean hasStickers() {
		return !stickers.isEmpty();
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// A host that does not implement DragListener makes this cast throw ClassCastException.
		listener = (DragListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A retained instance keeps its fields, stickers included, across configuration changes
		// while its views are rebuilt.
		setRetainInstance(true);
		new StringBuilder("onCreate savedInstanceState ").append(savedInstanceState != null);

		Bundle args = getArguments();
		if (args != null) {
			imagePath = args.getString("path");
			disableCycling = args.getBoolean("disable_sticker_cycling", false);
			topOffset = args.getInt("top_offset");
		}

		handler = new Handler(Looper.getMainLooper());
		alphaPoller = new PollRunnable(this);
		pendingList = new ArrayList<>();
		// Saved margins are restored only when the saved "current_sticker" value is positive.
		if (savedInstanceState != null && savedInstanceState.getLong("current_sticker", -1) > 0) {
			leftMargin = savedInstanceState.getInt("left_margin");
			topMargin = savedInstanceState.getInt("top_margin");
		}
		stickers = new ArrayList<>();
		frameList = new ArrayList<>();
		frameTasks = new ArrayList<>();
		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_drag_sticker, container, false);

		shadowView = root.findViewById(R.id.shadow);
		View inverseShadow = root.findViewById(R.id.inverse_shadow);
		inverseShowAnimator = ObjectAnimator.ofFloat(inverseShadow, "alpha", 0, 1);
		inverseHideAnimator = ObjectAnimator.ofFloat(inverseShadow, "alpha", 1, 0);
		shadowShowAnimator = ObjectAnimator.ofFloat(shadowView, "alpha", 0, 1);
		shadowShowAnimator.setDuration(200);
		shadowHideAnimator = ObjectAnimator.ofFloat(shadowView, "alpha", 1, 0);
		shadowHideAnimator.setDuration(200);

		layerView = root.findViewById(R.id.layer);
		trashView = root.findViewById(R.id.trash);
		squareImage = (CustomImageView) root.findViewById(R.id.square_image);
		dragLayout = (DragFrameLayout) root.findViewById(R.id.drag_container);
		// The top offset from the arguments is applied to the layout negated.
		dragLayout.setTopOffset(-topOffset);
		dragLayout.setDragFrameController((view, hasFocus) -> onDragStateChanged(view, hasFocus));

		dragLayout.setOnTouchListener(touchListener);
		// The layout's shadow view must be an OverlayGridView for this cast.
		dragLayout.setOverlayGridView((OverlayGridView) shadowView);

        //load image from "path" argument
        if (imagePath != null) {
            // Evicting both caches forces a fresh decode, so a file rewritten at the same path
            // shows its new contents.
            ImageLoader.getInstance().getDiskCache().remove("file://" + imagePath);
            ImageLoader.getInstance().getMemoryCache().remove("file://" + imagePath);
            new StringBuilder("image_path ").append(imagePath);
            // The image is displayed only if the file exists; otherwise squareImage keeps what the
            // layout gives it.
            if (new File(imagePath).exists()) {
                ImageLoader.getInstance()
                        .displayImage("file://" + imagePath, squareImage,
                                      ImageOptions.DisplayOptions.getInstance().profileOptions);
            }
        }

		//store reference to inverse shadow if it is present
		if (hasInverseShadow) {
			dragLayout.setInversedShadow(inverseShadow);
			DragFrameLayout layout = dragLayout;
			layout.backgroundView.setBackgroundResource(0);
			layout.topSpacer.getLayoutParams().height = AppUtils.getStatusBarHeight(layout.getContext());
		}

        new StringBuilder("onCreateView stickers size ").append(stickers.size())
                .append(" drug views count ").append(dragLayout.getChildCount());
        return root;
    }

    /**
     * Called when draggable view gets\loses focus
     *
     * @param v        view
     * @param hasFocus whether view has focus
     */
    private static void onDragStateChanged(final View v, boolean hasFocus) {
        // On focus loss, the item is resized to its current width with createMargin false, so the
        // margins come from its laid-out position. On focus gain, the app-wide dragging flag is
        // set.
        if (!hasFocus) {
            DraggableView it = (DraggableView) v;
            it.resizeTo(v.getWidth(), false);

        } else {
            GestureState syncHelper = CysavikApp.getInstance().getSyncHelper();
            if (!syncHelper.dragging) {
                syncHelper.dragging = true;
            }
        }
    }

    @Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        new StringBuilder("check_size onViewCreated w=").append(lastWidth).append(" h=").append(lastHeight);
    }

	@Override
	public void onStart() {
		super.onStart();

		// Starts the shadow poller, which stays active until onStop removes it.
		handler.post(alphaPoller);
		// When dragging is not allowed, the layer is shown and the poll time zeroed so the shadow
		// hides at the next poll.
		if (!listener.isDragAllowed()) { //show layer when dragging isn't allowed
			setLayerHidden(false);
			resetPollTimer();
		}

		// Restarts the sticker animations that onStop released.
		for (ResizableSticker view : stickers) {
			view.startAnimation();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
        new StringBuilder("onResume getView().getHeight() ").append(getView().getHeight());
    }

	@Override
	public void onPause() {
		super.onPause();
	}

	public final Flowable<List<Frame>> buildStickerFrames(final boolean prioritizeWebp) {
		// Frame positions are normalised to the container: a sticker at left 360 and width 280 in
		// a 1000-wide container gets x = (360 + 140) / 1000 = 0.5 and a size of 0.28.
		frameList.clear();
		prepareTime = System.currentTimeMillis();

		List<Flowable<Bitmap>> flowableList = new ArrayList<>();
		for (ResizableSticker view : stickers) {
			//create animated sticker frame loader
			AnimatedStickerLoader task = new AnimatedStickerLoader(view.getSticker(), prioritizeWebp);
			// One loader per sticker, started immediately; the loader is also kept so onDestroy
			// can cancel it.
			frameTasks.add(task);
			task.start();

			//describe sticker position relative to the drag container
			float containerWidth = dragLayout.getWidth();
			float containerHeight = dragLayout.getHeight();
			float calcX = (view.getLeft() + view.getWidth() * 0.5f) / containerWidth;
			float calcY = (view.getTop() + view.getHeight() * 0.5f) / containerHeight;
			float calcSize = view.getWidth() / containerWidth;
			Frame frame = new Frame();
			frame.alpha = 1.0f;
			frame.setScale(1.0f);
			frame.layer = 1;
			frame.setX(calcX);
			frame.setY(calcY);
			frame.defaultSize = calcSize;
			frame.rotation = view.getRotateAngle();
			new StringBuilder("prepareStickerFrame containerHeight ").append(containerHeight).append(" calcX = ")
					.append(calcX).append(" calcY = ").append(calcY).append(" calcSize = ").append(calcSize);
			// Frames and flowables are added in the same loop, so index i of one matches index i
			// of the other.
			frameList.add(frame);
			//collect it's flowable so it is returned by zip as it is ready to emit
			flowableList.add(task.frameSubject.toFlowable(BackpressureStrategy.BUFFER));
		}

		// zip waits for one bitmap from every loader before emitting, and attachBitmaps then puts
		// bitmap i on frame i.
		new StringBuilder("getStickerObserver flowableList.length = ").append(flowableList.size());
		//zip every flowables into one observable. It will return when all flowable become ready
		return Flowable.zip(flowableList, DragStickerFragment::zipBitmaps)
				.flatMap((Bitmap[] bitmaps) -> attachBitmaps(bitmaps));
	}

	/**
	 * Copies the zipped Object[] into a typed Bitmap[] in the same order.
	 */
	private static Bitmap[] zipBitmaps(Object[] ready) throws Exception {
		new StringBuilder("zip sticker's flow statsList.length = ").append(ready.length);
        Bitmap[] result = new Bitmap[ready.length];
        System.arraycopy(ready, 0, result, 0, ready.length);
        return result;
    }

    /**
     * Emits the shared frameList itself, now holding the bitmaps.
     */
    private Publisher<List<Frame>> attachBitmaps(Bitmap[] bitmaps) throws Exception {
		for (int i = 0; i < frameList.size(); i++) {
			frameList.get(i).setBitmap(bitmaps[i]);
		}

		return Flowable.just(frameList);
	}

	/**
	 * Stops every sticker animation; resumeAll restarts them.
	 */
	public final void pauseAll() {
		for (ResizableSticker sticker : stickers) {
			sticker.release();
		}
	}

	public final void resumeAll() {
		for (ResizableSticker sticker : stickers) {
			sticker.startAnimation();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		// Releases the stickers and stops the poller, and onStart restarts both.
		super.onStop();
		for (ResizableSticker sticker : stickers) {
			sticker.release();
		}
		handler.removeCallbacks(alphaPoller);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		//unlink stickers from their parent
		for (int i = 0; i < stickers.size(); i++) {
			// Stickers are detached from the old layout so the retained views can be added to a
			// new one.
			ViewGroup parent = (ViewGroup) stickers.get(i).getParent();
			if (parent != null) {
				parent.removeView(stickers.get(i));
			}
		}

		// The audio view is detached as well and later released, which stops and frees its player.
		if (audioView != null) {
			((ViewGroup) audioView.getParent()).removeView(audioView);
		}

		handler.removeCallbacks(alphaPoller);
		shadowShowAnimator.removeAllListeners();
		shadowHideAnimator.removeAllListeners();

		if (audioView != null) {
			audioView.release();
		}
	}

	@Override
	public void onDestroy() {
		// Clears stickers and the shared name list together, keeping them aligned, then cancels
		// every frame loader.
		super.onDestroy();
		stickers.clear();
		EditorPostProcessingActivity.Companion.getStickerNames().clear();
		for (AnimatedStickerLoader loader : frameTasks) {
			loader.cancel();
		}

		alphaPoller = null;
	}

    /**
     * The first-sticker getters need at least one sticker; with an empty list, get(0) throws
     * IndexOutOfBoundsException. A GONE sticker reports 0.
     */
    public final int getFirstStickerWidth() {
        if (stickers.get(0).getVisibility() != View.GONE) {
            return stickers.get(0).getWidth();

        } else {
            return 0;
        }
    }

    public final int getFirstStickerLeft() {
        if (stickers.get(0).getVisibility() != View.GONE) {
            return stickers.get(0).getLeft();
        } else {
            return 0;
        }
    }

	public final int getFirstStickerTop() {
		if (stickers.get(0).getVisibility() != View.GONE) {
			return stickers.get(0).getTop();

		} else {
			return 0;
		}
	}

	public final Sticker getFirstStickerData() {
		return stickers.get(0).getSticker();
	}

	//makes the poller treat the last touch as long expired
	public final void resetPollTimer() {
		// With a time of 0, the elapsed time is always past 700 ms, so the next poll hides the
		// shadow.
		alphaPoller.lastTouchTime = 0;
	}

	/**
	 * An image view for the audio attachment that plays its clip on a loop. Scaling, rotation and
	 * touch forwarding do nothing here, and it reports itself as not a sticker.
	 */
	public static final class AudioOverlayView extends AppCompatImageView implements DraggableView {
		AudioPlayerTask playerTask;
		ChatAudio       audio;
		private float      audioLength;
		private MediaPlayer player;

		@Override
		public final void setScaling(boolean scale) {
			// no-op
		}

		/**
		 * Building the player task creates the MediaPlayer at once, from the clip's file URL.
		 */
		public AudioOverlayView(Context context, ChatAudio audio, float audioLength) {
			super(context);
			new StringBuilder("create audio_view video len = ").append(audioLength)
					.append(" audio ").append(audio.getDuration());
			this.audio = audio;
			this.audioLength = audioLength;
			playerTask = new AudioPlayerTask(this.audio);
		}

		@Override
		public final void release() {
			// Stops and frees the player and drops the task; startSound builds a new one if called
			// later.
			if (playerTask != null) {
				playerTask.stopPlayer();
				playerTask = null;
			}

			player = null;
		}

		@Override
		public final void handleTouch(MotionEvent e) {
			// no-op
		}

		public final void startSound() {
			if (playerTask == null) {
				playerTask = new AudioPlayerTask(audio);
			}

			playerTask.startPlayer();
		}

		/**
		 * Pausing keeps the playback position so the next start can shorten its first delay.
		 */
		public final void stopSound() {
			if (playerTask != null) {
				playerTask.pausePlayer();
			}
		}

		@Override
		public final boolean isSticker() {
			return false;
		}

		@Override
		public final void setNewWidth(Integer width) {
			// The view is kept square: width and height both take the new size.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
			params.width = width;
			params.height = width;
			setLayoutParams(params);
		}

		@Override
		public final Sticker getSticker() {
			return null;
		}

		@Override
		public final ResizableSticker getStickerView() {
			return null;
		}

		@Override
		protected final void onAttachedToWindow() {
			super.onAttachedToWindow();

			// Removing before posting leaves at most one pending run, so playback restarts each
			// time the view is attached.
			CysavikApp.getInstance().mainHandler.removeCallbacks(playerTask);
			CysavikApp.getInstance().mainHandler.post(playerTask);
		}

		public final String getAudioPath() {
			return audio.getFile_url();
		}

		@Override
		public final View getView() {
			return this;
		}

		@Override
		public final void resizeTo(int size, boolean createMargin) {
			// rightSpace is the room left of the parent's right edge. Parent 1000, left 900 and
			// width 150 give -50, so in left-to-right mode the left margin becomes 850.
			View parent = (View) getParent();
			int rightSpace = parent.getWidth() - getLeft() - getWidth();
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
			params.width = size;
			params.height = params.width;

			int leftMargin, topMargin;
			// createMargin true keeps the current layout-param margins, and false takes the
			// laid-out position.
			if (createMargin)
			{
				leftMargin = params.leftMargin;
				topMargin = params.topMargin;
			} else {
				leftMargin = getLeft();
				topMargin = getTop();
			}

			if (!AppUtils.isRtlDirection()) {
				params.leftMargin = rightSpace <= 0 ? leftMargin + rightSpace : leftMargin;
			} else {
				// In right-to-left mode, the right margin is measured from the screen width, not
				// the parent's.
				params.rightMargin = getResources().getDisplayMetrics().widthPixels - leftMargin - params.width;
			}
			params.topMargin = topMargin;

			setLayoutParams(params);
		}

		@Override
		public final void rotateBy(int angleInc) {
			// no-op
		}

		/**
		 * Writes the outer view's player field. Playback loops by reposting itself every loop
		 * length, and a completion listener seeks back to 0.
		 */
		private final class AudioPlayerTask implements Runnable {
			long     lastPosition;

			AudioPlayerTask(ChatAudio audio) {
				player = MediaPlayer.create(CysavikApp.getInstance().getApplicationContext(),
											Uri.parse(audio.getFile_url()));
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						player.seekTo(0);
					}
				});
			}

			//resumes playback and schedules the next loop, taking the paused position into account
			final void startPlayer() {
				// The first delay subtracts the paused position: a 10 s loop paused at 4000 ms
				// runs again after 6000 ms.
				try {
					player.start();
					CysavikApp.getInstance().mainHandler.postDelayed(this,
							(long) (getLoopSeconds() * 1000) - lastPosition);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			final void pausePlayer() {
				player.pause();
				// Saves the position for the next start and cancels the pending loop.
				lastPosition = player.getCurrentPosition();
				CysavikApp.getInstance().mainHandler.removeCallbacks(this);
			}

			final void stopPlayer() {
				try {
					// Cancels the loop before stopping and releasing, so no queued run reaches the
					// released player.
					CysavikApp.getInstance().mainHandler.removeCallbacks(this);

					player.stop();
					player.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public final void run() {
				// Each run starts the player from its current position and schedules the next run
				// one full loop later.
				try {
					player.start();
					CysavikApp.getInstance().mainHandler.postDelayed(this, (long) (getLoopSeconds() * 1000));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			final float getLoopSeconds() {
				// An audio length of 0 falls back to the clip's own duration; the value is used as
				// seconds.
				if (audioLength == 0) {
					return (float) audio.getDuration();
				}

				return audioLength;
			}
		}
	}

	/**
	 * Returns null when there is no audio attachment.
	 */
	public final String getAudioFileUrl() {
		if (audioView != null) {
			return audioView.audio.getFile_url();
		}

		return null;
	}

    /**
     * The common face of stickers and the audio view, so the touch and resize code handles both
     * alike.
     */
    public interface DraggableView {
        void resizeTo(int size, boolean createMargin);

        void handleTouch(MotionEvent e);

        boolean isSticker();

        void getHitRect(Rect clickedRect);

        Sticker getSticker();

        ResizableSticker getStickerView();

        View getView();

        void setNewWidth(Integer integer);

        void rotateBy(int angleInc);

        void setScaling(boolean scaling);

        void release();
    }

    public final void setLayerHidden(boolean hidden) {
        layerView.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /**
     * An animator starts only from alpha exactly 0 or 1, so during a fade (say alpha 0.5) neither
     * one is restarted.
     */
    public final void setShadowVisible(boolean visible) {
        if (visible) {
            if (shadowView.getAlpha() == 0) {
                shadowShowAnimator.start();
            }
        } else if (shadowView.getAlpha() == 1) {
            shadowHideAnimator.start();
        }
    }

}
