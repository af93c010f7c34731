/*
 * Lets the user pick a start and end time in a video by dragging a two-handle range bar over a
 * horizontal strip of frame thumbnails, preview that range with MediaPlayer, and return the chosen
 * times to the caller. onCreate reads the source Uri from the intent and probes its duration. It
 * then loads frame metadata asynchronously into the strip and wires scroll and layout listeners
 * that tie the handles' limits to the pixel positions of the visible frames. getTrimStart and
 * getTrimEnd turn handle pixels back into milliseconds by interpolating within the frame under
 * each handle. Playback is built by setupPlayer and driven by a Handler runnable that moves the
 * bar's slider every 50 ms until the end time, and finishWithResult packs the times into the
 * result intent.
 */
package com.cysavik.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.model.Video.PreviewControls;
import com.cysavik.model.Video.ThumbnailFrame;
import com.cysavik.model.Video.VideoMetadata;
import com.cysavik.model.Video.VideoMetadataType;
import com.cysavik.model.Video.VideoPreviewLoaded;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.adapter.preview.PreviewScrollListener;
import com.cysavik.ui.adapter.preview.VideoPreviewAdapter;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.RangeSeekBar;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CustomRuntimeException;
import com.cysavik.util.video.VideoUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ActivityVideoTrim extends LifecycleActivity {
	RangeSeekBar<Integer> rangeSeekBar;
	RecyclerView trimList;
	VideoPreviewAdapter frameAdapter;
	View waitLayout;
	float sliderPadding;
	Rect itemRect;
	Rect scratchRect;
	boolean restoredFromState;
	/**
	 * Overwritten in onCreate with VideoUtils.calculateStep of the player-reported duration, then
	 * passed to both metadata loaders and to the adapter.
	 */
	int maxDurationMs = 5000;
	/**
	 * Guards onLastItemBound so only one incremental metadata load runs at a time; it is cleared
	 * in both the failure and the success branch of that load's callback.
	 */
	boolean loadingMore;
	Uri originalUri;
	Uri trimmedUri;
	/**
	 * Last view seen at adapter position lastNormalPosition; onScrolled reuses it when the child
	 * under the last handle lies past that position.
	 */
	View lastNormalView;
	/**
	 * Child whose start-time tag is -1, remembered in onScrolled so the minimum handle can still
	 * follow it when nothing is found under the first handle.
	 */
	View leadingPlaceholderView;
	private MediaPlayer mediaPlayer;
	private Surface outputSurface;
	private Handler handler;
	private Bitmap posterBitmap;
	private CustomImageView thumbnailView;
	/**
	 * Set only after onCreate has confirmed MediaPlayer can open the source; onResume rebuilds the
	 * player objects only when it is true.
	 */
	private boolean readyForPlayer = false;
	private CustomImageView startStopButton;
	private boolean deleteSourceOnBack;
	private PreviewControls videoSourceListener;
	private TextureView outputTexture;
	/**
	 * Built in setupPlayer; each run creates a fresh MediaPlayer, so the click handlers run it
	 * only while mediaPlayer is null.
	 */
	Runnable playerStarter;
	private Runnable positionUpdater;
	private TextureView.SurfaceTextureListener surfaceListener;
	private long startTimeMs;
	private long endTimeMs;
	/**
	 * Pixels of bar per millisecond of the trimmed range, set on seek completion and used by
	 * positionUpdater to map playback time to a slider position.
	 */
	private float playbackScale;
	private float startOffset;
	/**
	 * Limits the resize of the output TextureView in onSeekComplete to the first playback;
	 * posterSized plays the same role for the thumbnail view.
	 */
	private boolean limitsApplied;
	private boolean posterSized;
	/**
	 * Display size of the first frame fitted to the screen width, computed at the end of onCreate;
	 * it stays zero when that step fails, and both resize paths then fall back to sizes derived
	 * from the TextureView.
	 */
	private int frameHeight;
	private int frameWidth;

	private String sourceTag;
	private View touchBlockerView;
	private Rect centerRect;
	/**
	 * Adapter position reported by onNearEnd; the frame metadata for it sits at index
	 * lastNormalPosition - 1 because the adapter list starts with a placeholder.
	 */
	int lastNormalPosition;
	/**
	 * False before the first metadata arrives and again after frames are appended; while false the
	 * layout listener returns before touching the handles.
	 */
	boolean hasLoadedFrames;
	boolean isPlaying;
	VideoMetadata videoInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_video_trim);

		rangeSeekBar = new RangeSeekBar<>(this);

		trimList = (RecyclerView) findViewById(R.id.ui_video_trim_list);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayout.HORIZONTAL, false);
		trimList.setLayoutManager(layoutManager);

		waitLayout = findViewById(R.id.ui_video_trim_wait_layout);
		waitLayout.setVisibility(View.VISIBLE);

		touchBlockerView = findViewById(R.id.ui_video_trim_disable_touch_video_frames);

		thumbnailView = (CustomImageView) findViewById(R.id.ui_video_trim_thumbnail_video);

		// Extras are read under the same keys that onSaveInstanceState writes; a missing Uri
		// string reports a non-fatal error and finishes before any view wiring.
		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			String originalUriString = bundle.getString("drfvbgtyhnj");
			if (originalUriString == null) {
				MessageHelper.showSomethingWrong();
				finish();
				CysavikApp.reportNonFatal(new CustomRuntimeException("bundle.getString(BundleKeys.VIDEO_URI) == null"));
				return;
			}
			originalUri = Uri.parse(originalUriString);
			sourceTag = bundle.getString("78bv6n87v6bn876");
			deleteSourceOnBack = bundle.getBoolean("12edsg6hfdsf3r4ghj", false);
		}

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(CysavikApp.getInstance(), originalUri);

		Double.parseDouble(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		try {
			retriever.release();
		} catch (IOException e) {
			CysavikApp.reportNonFatal(e);
		}
		// A throwaway player checks that the source can be opened and supplies the duration in
		// milliseconds used for maxDurationMs; a null result ends the activity before any
		// listeners are set.
		MediaPlayer mediaPlayer = MediaPlayer.create(this, originalUri);
		if (mediaPlayer == null) {
			MessageHelper.showSomethingWrong();
			finish();
			CysavikApp.reportNonFatal(new CustomRuntimeException("MediaPlayer.create(this, mOriginalUri) == null"));
			return;
		}
		int effectiveDuration = mediaPlayer.getDuration();

		mediaPlayer.release();

		maxDurationMs = VideoUtils.calculateStep(effectiveDuration);
		readyForPlayer = true;

		itemRect = new Rect();
		centerRect = new Rect();
		scratchRect = new Rect();

		// NO_POSITION means no frame has reported onNearEnd yet, and the scroll listener skips
		// max-limit tracking until one does.
		lastNormalPosition = RecyclerView.NO_POSITION;

		rangeSeekBar.setRangeValues(15, 90);
		// sliderPadding is 8dp in pixels and is added to or subtracted from frame edges in every
		// conversion between frame geometry and handle positions.
		sliderPadding = AppUtils.dpToPx(8, this);

		((LinearLayout) findViewById(R.id.ui_video_trim_seekbar_placeholder)).addView(rangeSeekBar);

		// The callback builds the adapter list as placeholder, frames, placeholder; a null result
		// only hides the wait layout and leaves the strip empty.
		VideoUtils.loadVideoMetadata(originalUri, maxDurationMs, (metadata) -> {
			if (metadata == null) {
				waitLayout.setVisibility(View.GONE);
				noOp();
				return;
			}

			videoInfo = metadata;

			hasLoadedFrames = true;
			updateThumbnail();

			ArrayList<ThumbnailFrame> videoPreviewItems = new ArrayList<>();

			// empty placeholder frames at both ends of the strip
			videoPreviewItems.add(new ThumbnailFrame());
			for (int i = 0; i < metadata.frames.size(); i++) {
				videoPreviewItems.add(metadata.frames.get(i));
			}
			videoPreviewItems.add(new ThumbnailFrame());

			frameAdapter = new VideoPreviewAdapter(videoPreviewItems, maxDurationMs);
			trimList.setAdapter(frameAdapter);
			// onNearEnd records the position used for the maximum-handle limit, and
			// onLastItemBound asks for more frames when the strip's end is bound.
			frameAdapter.listener = new PreviewScrollListener() {
				@Override
				public void onNearEnd(int pos) {
					lastNormalPosition = pos;
				}

				@Override
				public void onLastItemBound() {
					// Stops when metadata is missing, when it reports every preview loaded, or
					// when a load is already running.
					if (videoInfo == null || videoInfo.previewLoaded == VideoPreviewLoaded.FULLY) {
						return;
					}

					if (loadingMore) {
						return;
					}

					loadingMore = true;
					VideoUtils.loadMetadataIncremental(videoInfo, maxDurationMs, metadata -> {
						if (metadata == null) {
							waitLayout.setVisibility(View.GONE);
							noOp();
							loadingMore = false;
							return;
						}

						// Only frames beyond those already shown are appended. With 12 items (10
						// frames plus the two placeholders) and 15 frames returned, frames 10 to
						// 14 go in at positions 11 to 15, keeping the trailing placeholder last.
						if (metadata.frames.size() > frameAdapter.getItemCount() - 2) {
							// Before inserting, both handle limits are set to -1 and last-frame
							// tracking is cleared, since the positions and pixel edges of the
							// frames will shift.
							hasLoadedFrames = false;
							lastNormalPosition = RecyclerView.NO_POSITION;
							lastNormalView = null;
							rangeSeekBar.setNormalizedMinValueLimit(-1);
							rangeSeekBar.setNormalizedMaxValueLimit(-1);

							// shifted by one for the leading placeholder frame
							for (int i = frameAdapter.getItemCount() - 2; i < metadata.frames.size(); i++) {
								frameAdapter.items.add(i + 1, metadata.frames.get(i));
								frameAdapter.notifyItemInserted(i + 1);
							}
							videoInfo = metadata;
						}
						loadingMore = false;
					});
				}
			};

			// After each layout, moves the minimum handle just right of the first child and sets
			// the maximum handle's limit from a child near the start of the strip;
			// restoredFromState keeps restored handle values, though the limit is still applied.
			trimList.addOnLayoutChangeListener((view, i, i1, i2, i3, i4, i5, i6, i7) -> {
				if (trimList.getChildCount() <= 0) {
					return;
				}

				View childAt;
				childAt = trimList.getChildAt(0);
				if (!hasLoadedFrames) {
					return;
				}
				if (childAt != null) {
					childAt.getHitRect(itemRect);
					if (!restoredFromState) {
						rangeSeekBar.setNormalizedMinValue(rangeSeekBar.pixelToNormalized(itemRect.right + sliderPadding));
						rangeSeekBar.invalidate();
					}
				}

				// position ends as min(4, childCount - 1), so the child read is at index min(3,
				// childCount - 2). Six children give index 3 and three give index 1. A single
				// child gives index -1, for which getChildAt returns null and the listener
				// returns.
				int position = 4;
				while (trimList.getChildCount() <= position) position--;

				childAt = trimList.getChildAt(position - 1);
				if (childAt == null) {
					return;
				}
				// A positive scaled-ratio tag puts the limit at that fraction of the child's width
				// from its left edge, otherwise the right edge is used; for left 300, width 120
				// and ratio 0.5 the limit is 8dp past 360.
				final float scale = (float) childAt.getTag(R.id.id_video_scaled_ratio);

				childAt.getHitRect(itemRect);

				float limit;
				if (scale > 0) {
					limit = sliderPadding + itemRect.left + (childAt.getWidth() * scale);
				} else {
					limit = sliderPadding + itemRect.right;
				}

				rangeSeekBar.setNormalizedMaxValueLimit(rangeSeekBar.pixelToNormalized(limit));

				if (!restoredFromState) {
					rangeSeekBar.setNormalizedMaxValue(rangeSeekBar.pixelToNormalized(limit));
				}
				rangeSeekBar.invalidate();
				// Stores the normalized distance between the handles after this layout pass in the
				// bar's rangeLimit.
				rangeSeekBar.rangeLimit = rangeSeekBar.normalizedMax - rangeSeekBar.normalizedMin;
			});

			waitLayout.setVisibility(View.GONE);
		});

		trimList.setHasFixedSize(false);
		trimList.setItemAnimator(new DefaultItemAnimator());

		trimList.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// When scrolling stops, the minimum limit is re-derived from the child tagged -1
				// and the maximum limit from the child at lastNormalPosition; while the list
				// moves, both limits are set to -1.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					View childAt;
					for (int j = 0; j < trimList.getChildCount(); j++) {
						childAt = trimList.getChildAt(j);
						if (childAt == null) {
							continue;
						}

						childAt.getHitRect(scratchRect);

						if ((long) childAt.getTag(R.id.id_video_time_start) == -1) {
							float limit = scratchRect.right + sliderPadding;
							rangeSeekBar.setNormalizedMinValueLimit(rangeSeekBar.pixelToNormalized(limit));
						} else {
							if (trimList.getChildPosition(childAt) == lastNormalPosition) {
								// The frames index is shifted by one for the leading placeholder
								// in the adapter list.
								final float scale = videoInfo.frames.get(lastNormalPosition - 1).scale;
								float limit;
								if (scale > 0) {
									limit = sliderPadding + scratchRect.left + childAt.getWidth() * scale;
								} else {
									limit = sliderPadding + scratchRect.right;
								}
								rangeSeekBar.setNormalizedMaxValueLimit(rangeSeekBar.pixelToNormalized(limit));
							}
						}

					}
				} else {
					rangeSeekBar.setNormalizedMinValueLimit(-1);
					rangeSeekBar.setNormalizedMaxValueLimit(-1);
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				//if first sticker is visible
				View childAt = recyclerView.findChildViewUnder(rangeSeekBar.getFirstSticker() - sliderPadding, getItemCenterY());

				if (childAt != null) {
					long startTime = (long) childAt.getTag(R.id.id_video_time_start);
					if (startTime == -1) {
						ActivityVideoTrim.this.leadingPlaceholderView = childAt;
						childAt.getHitRect(itemRect);
						float limit = sliderPadding + itemRect.right;
						float width = rangeSeekBar.getFirstSticker();
						rangeSeekBar.applyNormalizedMinValue(rangeSeekBar.pixelToNormalized(limit), false);
						rangeSeekBar.setNormalizedMaxValue(rangeSeekBar.pixelToNormalized((limit - width) + rangeSeekBar.getLastSticker()));
					}
				} else {
					// When nothing is under the first handle and the adapter last bound position
					// 0, the remembered leading view is used for the same shift, or else the first
					// child if it is tagged -1.
					if (frameAdapter.lastBoundPosition == 0) {
						if (ActivityVideoTrim.this.leadingPlaceholderView != null) {
							ActivityVideoTrim.this.leadingPlaceholderView.getHitRect(itemRect);
							float limit = sliderPadding + itemRect.right;
							float width = rangeSeekBar.getFirstSticker();
							rangeSeekBar.applyNormalizedMinValue(rangeSeekBar.pixelToNormalized(limit), false);
							rangeSeekBar.setNormalizedMaxValue(rangeSeekBar.pixelToNormalized((limit - width) + rangeSeekBar.getLastSticker()));
						} else {
							if (trimList.getChildCount() > 0) {
								long startTime = (long) trimList.getChildAt(0).getTag(R.id.id_video_time_start);
								if (startTime == -1) {
									childAt = trimList.getChildAt(0);
									childAt.getHitRect(itemRect);
									float limit = sliderPadding + itemRect.right;
									float width = rangeSeekBar.getFirstSticker();
									rangeSeekBar.applyNormalizedMinValue(rangeSeekBar.pixelToNormalized(limit), false);
									rangeSeekBar.setNormalizedMaxValue(rangeSeekBar.pixelToNormalized((limit - width) + rangeSeekBar.getLastSticker()));
								}
							}
						}
					}
				}
				//if last sticker is visible
				childAt = recyclerView.findChildViewUnder(rangeSeekBar.getLastSticker() - sliderPadding, getItemCenterY());

				if (childAt != null) {
					if (lastNormalPosition != RecyclerView.NO_POSITION && recyclerView.getChildPosition(childAt) >= lastNormalPosition) {
						if (recyclerView.getChildPosition(childAt) == lastNormalPosition) {
							lastNormalView = childAt;
						} else {
							childAt = lastNormalView;
						}
						if (childAt == null) {
							return;
						}
						final float scale = videoInfo.frames.get(lastNormalPosition - 1).scale;
						childAt.getHitRect(itemRect);
						float limit;
						if (scale > 0) {
							limit = sliderPadding + itemRect.left + (childAt.getWidth() * scale);
						} else {
							limit = sliderPadding + itemRect.right;
						}
						if (rangeSeekBar.getLastSticker() >= limit) {
							// width is first minus last, a negative span, so min lands at the
							// limit minus the span in pixels.
							final float width = rangeSeekBar.getFirstSticker() - rangeSeekBar.getLastSticker();
							rangeSeekBar.applyNormalizedMinValue(rangeSeekBar.pixelToNormalized(limit + width), false);
							rangeSeekBar.setNormalizedMaxValue(rangeSeekBar.pixelToNormalized(limit));
						}
					}
				}
			}
		});

		findViewById(R.id.ui_video_trim_button_back).setOnClickListener(v -> onBackPressed());

		// Trimmed-source callbacks. setSource probes the new Uri's duration and refuses sources
		// over 180000 ms (three minutes) with a toast, or else finishes with code 256. play
		// reports a decoding error and finishes with 64.
		videoSourceListener = new PreviewControls() {
			@Override
			public void setVolume(final int player) {

			}

			@Override
			public void setSource(Uri uri) {
				trimmedUri = uri;

				MediaPlayer mediaPlayer = MediaPlayer.create(CysavikApp.getInstance(), trimmedUri);
				int effectiveDuration = mediaPlayer.getDuration();
				mediaPlayer.release();

				if (effectiveDuration > 180000) {
					waitLayout.setVisibility(View.GONE);
					MessageHelper.showStringToastDefault(R.string.duration_exceeded_video);
				} else {
					finishWithResult(256);
				}
			}

			@Override
			public void play() {
				waitLayout.setVisibility(View.GONE);
				MessageHelper.showStringToastDefault(R.string.video_decoding_error);
				finishWithResult(64);
			}

		};

		// Done returns the original Uri as the destination; the start and end times come from the
		// handle positions inside finishWithResult.
		findViewById(R.id.ui_video_trim_button_done).setOnClickListener(v -> {
			trimmedUri = originalUri;
			finishWithResult(256);
		});


		// The touch blocker is clickable only from playerStarter until stopPlayback, so tapping
		// the video during playback stops it.
		touchBlockerView.setOnClickListener(view -> {
			updatePlayButton();
			if (!isPlaying) {
				if (this.mediaPlayer == null) {
					playerStarter.run();
				}
			} else {
				stopPlayback();
			}
		});
		touchBlockerView.setClickable(false);

		startStopButton = (CustomImageView) findViewById(R.id.ui_video_trim_button_start_stop_video);
		startStopButton.setOnClickListener(view -> {
			updatePlayButton();
			if (!isPlaying) {
				if (this.mediaPlayer == null) {
					playerStarter.run();
				}
			} else {
				stopPlayback();
			}
		});

		// Player objects are built here and again on each onResume, since readyForPlayer is
		// already true by then.
		setupPlayer();
		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

		// Fits the first frame to the screen width: a portrait frame gets a height equal to the
		// screen width, and a landscape one gets a width equal to it. On a 1080 px screen,
		// 720×1280 gives 607×1080 and 1920×1080 gives 1080×607. Any failure only reports and
		// leaves both sizes at zero.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;

		try {
			mediaMetadataRetriever.setDataSource(originalUri.toString());
			Bitmap frameAtTime = mediaMetadataRetriever.getFrameAtTime();
			frameAtTime.getHeight();
			int newHeight;
			int newWidth;
			newHeight = width;
			newWidth = (int) ((((float) width) * frameAtTime.getWidth()) / frameAtTime.getHeight());
			if (frameAtTime.getHeight() > frameAtTime.getWidth()) {
				newHeight = width;
				newWidth = (int) ((((float) width) * frameAtTime.getWidth()) / frameAtTime.getHeight());
			} else {
				newWidth = width;
				newHeight = (int) ((((float) width) * frameAtTime.getHeight()) / frameAtTime.getWidth());
			}
			frameHeight = newHeight;
			frameWidth = newWidth;
		} catch (Exception e) {
			CysavikApp.reportNonFatal(e);
		} finally {
			try {
				mediaMetadataRetriever.release();
			} catch (IOException e) {
				CysavikApp.reportNonFatal(e);
			}
		}

		updatePlayButton();

	}

	static void noOp() {}

	/**
	 * Code 256 is the only one that checks and attaches trim data, and without trimmedUri it
	 * becomes 64. A range under 1000 ms shows a toast and returns without finishing. DURATION is
	 * in seconds as a double, so 2500 to 7000 ms gives 4.5. Finishing paths set RESULT_OK with
	 * sourceTag and the code.
	 */
	final void finishWithResult(final int pResultCode) {
		final Intent intent = new Intent();
		int resultCode = pResultCode;
		if (resultCode == 256) {
			if (trimmedUri != null) {
				startTimeMs = getTrimStart();
				endTimeMs = getTrimEnd();
				if (endTimeMs - startTimeMs < 1000) {
					Toast.makeText(this, CysavikApp.getInstance().getString(R.string.video_is_too_short), Toast.LENGTH_SHORT).show();
					return;
				}
				intent.putExtra("URI_DESTINATION", trimmedUri);
				intent.putExtra("START_TIME", startTimeMs);
				intent.putExtra("END_TIME", endTimeMs);

				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(CysavikApp.getInstance(), trimmedUri);
				Double.parseDouble(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
				try {
					retriever.release();
				} catch (IOException e) {
					CysavikApp.reportNonFatal(e);
				}

				intent.putExtra("DURATION", (double) (endTimeMs - startTimeMs) / 1000);
			} else {
				resultCode = 64;
			}
		}
		intent.putExtra("78bv6n87v6bn876", sourceTag);
		intent.putExtra("RESULT_CODE_TRIMMING_ACTIVITY", resultCode);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Converts the last handle's pixel to milliseconds like getTrimStart. A start tag of -2, a
	 * zero width or no child under the handle maps to videoInfo.position, and a tag of -1 maps to
	 * 0. It returns 0 until metadata has loaded.
	 */
	private long getTrimEnd() {
		if (videoInfo == null) {
			return 0;
		}
		final float centerY = getItemCenterY();
		float slideLimit = rangeSeekBar.getLastSticker();

		View view = trimList.findChildViewUnder(slideLimit - sliderPadding, centerY);
		final long pStudioInfoDuration = videoInfo.position;
		long result;
		if (view != null) {
			float viewWidth = view.getWidth();
			if (viewWidth == 0) {
				result = pStudioInfoDuration;
			} else {
				view.getHitRect(itemRect);
				final long start = (long) view.getTag(R.id.id_video_time_start);
				if (start == -1) {
					result = 0;
				} else if (start == -2) {
					result = pStudioInfoDuration;
				} else {
					final long end = (long) view.getTag(R.id.id_video_time_end);
					float scaledRatio = (float) view.getTag(R.id.id_video_scaled_ratio);
					if (scaledRatio == 0) {
						scaledRatio = 1;
					}
					viewWidth *= scaledRatio;
					float startCoordinate = viewWidth + itemRect.left + sliderPadding;
					long duration = end - start;
					// The fraction is (handle - left - padding) / scaled width; for start 2000,
					// end 3000, left 100, padding 8, width 200 and ratio 1, a handle at 208 gives
					// 0.5, so the result is 2500.
					long devaluationTime = (long) (duration * ((viewWidth - (startCoordinate - slideLimit)) / viewWidth));
					result = start + devaluationTime;
				}
			}
		} else {
			result = pStudioInfoDuration;
		}
		return result;
	}

	/**
	 * Supplies the y for every findChildViewUnder call: the vertical center of the first child, or
	 * a fixed fallback when the list has no children.
	 */
	final float getItemCenterY() {
		if (trimList.getChildCount() > 0) {
			View view = trimList.getChildAt(0);
			if (view != null) {
				view.getHitRect(centerRect);
				return centerRect.centerY();
			}
		}
		return 7.0f;
	}

	/**
	 * Finds the child under the first handle, shifted left by the padding, and interpolates
	 * linearly between its start and end tags; the child tagged -1, a zero width or no child
	 * yields 0.
	 */
	private long getTrimStart() {
		final float centerY = getItemCenterY();
		float firstSticker = rangeSeekBar.getFirstSticker();

		View view = trimList.findChildViewUnder(firstSticker - sliderPadding, centerY);

		long result;
		if (view != null) {
			float viewWidth = view.getWidth();

			if (viewWidth == 0) {
				result = 0;
			} else {
				view.getHitRect(itemRect);
				final long start = (long) view.getTag(R.id.id_video_time_start);
				if (start == -1) {
					result = 0;
				} else {
					final long end = (long) view.getTag(R.id.id_video_time_end);
					float scaledRatio = (float) view.getTag(R.id.id_video_scaled_ratio);
					// A zero ratio is treated as 1 so the scaled width stays nonzero for the
					// division below.
					if (scaledRatio == 0) {
						scaledRatio = 1;
					}
					viewWidth *= scaledRatio;
					float startCoordinate = viewWidth + itemRect.left + sliderPadding;
					long duration = end - start;
					long devaluationTime = (long) (duration * ((viewWidth - (startCoordinate - firstSticker)) / viewWidth));
					result = start + devaluationTime;
				}
			}
		} else {
			result = 0;
		}

		return result;
	}

	/**
	 * Callbacks are removed before the player is released because positionUpdater reads
	 * mediaPlayer without a null check; afterwards the slider is hidden and the poster is shown
	 * again.
	 */
	final void stopPlayback() {
		touchBlockerView.setClickable(false);
		handler.removeCallbacks(positionUpdater);
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		rangeSeekBar.setShowSlider(false);
		isPlaying = false;
		updatePlayButton();
		updateThumbnail();
	}

	/**
	 * Loads the poster once with ThumbnailUtils and sizes its view once, only after both the
	 * TextureView and the metadata exist; a drawable is used when no poster could be made.
	 */
	final void updateThumbnail() {
		if (posterBitmap == null) {
			posterBitmap = ThumbnailUtils.createVideoThumbnail(originalUri.toString(), MediaStore.Video.Thumbnails.MINI_KIND);
		}
		if (posterBitmap != null) {
			if (!posterSized && outputTexture != null && videoInfo != null) {
				int outputHeight = outputTexture.getHeight();
				int outputWidth = outputTexture.getWidth();
				posterSized = true;
				float rotation = videoInfo.rotation;
				float height;

				// The cut height is the smaller width over the larger one times
				// videoInfo.rotation, capped at a quarter of the output height. For video width
				// 540, output width 1080 and rotation 90 it is 45. It is subtracted from the
				// output height only when no fitted frame size exists.
				if (videoInfo.width < outputWidth) {
					height = (videoInfo.width / (float) outputWidth) * rotation;
					height = Math.min(outputHeight / 4f, height);
				} else {
					height = (outputWidth / (float) videoInfo.width) * rotation;
					height = Math.min(outputHeight / 4f, height);
				}

				if (frameHeight > 0 && frameWidth > 0) {
					thumbnailView.setLayoutParams(new FrameLayout.LayoutParams(frameWidth, frameHeight, Gravity.CENTER));
				} else {
					thumbnailView.setLayoutParams(new FrameLayout.LayoutParams(outputWidth, (int) (outputHeight - height), Gravity.CENTER));
				}
			}
			thumbnailView.setImageBitmap(posterBitmap);
			thumbnailView.setVisibility(View.VISIBLE);
		} else {
			thumbnailView.setImageResource(R.drawable.ic_media_video_poster);
		}
	}

	/**
	 * While playing, the button shows no image; otherwise it shows the play drawable.
	 */
	final void updatePlayButton() {
		if (isPlaying) {
			startStopButton.setImageBitmap(null);
		} else {
			startStopButton.setImageResource(R.drawable.img_video_trim_play_button);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		outputTexture.measure(0, 0);
		if (readyForPlayer) {
			setupPlayer();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing stops and releases the player, so the next tap builds a new one.
		if (mediaPlayer != null) {
			stopPlayback();
		}
	}

	@Override
	public void onBackPressed() {
		// Deleting the source file is queued on the common pool before the back handling, so it is
		// queued even when handleBackPressed consumes the press.
		if (deleteSourceOnBack) {
			CysavikApp.getInstance().executeOnCommonPool(this::deleteSourceFile);
		}
		if (handleBackPressed()) {
			return;
		}
		// Code 128 skips the trim checks and attaches only sourceTag and the code.
		finishWithResult(128);
	}

	private void deleteSourceFile() {
		File file = new File(originalUri.getPath());
		file.delete();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	/**
	 * Each call makes a new Handler, looks up the output TextureView and replaces playerStarter,
	 * positionUpdater and surfaceListener.
	 */
	private void setupPlayer() {
		handler = new Handler();

		outputTexture = (TextureView) findViewById(R.id.ui_video_trim_video_output);
		outputTexture.setVisibility(View.VISIBLE);
		outputTexture.setSurfaceTextureListener(surfaceListener);

		// Sets the data source, then prepareAsync. onPrepared reads the trim times from the
		// handles and seeks to the start. onSeekComplete resizes the output once, computes
		// playbackScale, shows the slider, starts playback and schedules positionUpdater.
		playerStarter = new Runnable() {
			@Override
			public void run() {
				touchBlockerView.setClickable(true);

				mediaPlayer = new MediaPlayer();

				// Any previous Surface is released before the TextureView's current SurfaceTexture
				// is wrapped in a new one.
				if (outputSurface != null) {
					outputSurface.release();
				}
				outputSurface = new Surface(outputTexture.getSurfaceTexture());
				mediaPlayer.setSurface(outputSurface);
				mediaPlayer.setLooping(false);
				try {
					mediaPlayer.setDataSource(ActivityVideoTrim.this, originalUri);
				} catch (IOException e) {
					CysavikApp.reportNonFatal(e);
					mediaPlayer.release();
					mediaPlayer = null;
					touchBlockerView.setClickable(false);
					return;
				}

				try {
					mediaPlayer.prepareAsync();
				} catch (IllegalStateException e) {
					CysavikApp.reportNonFatal(e);
					return;
				}

				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(final MediaPlayer mp) {
						startTimeMs = getTrimStart();
						endTimeMs = getTrimEnd();
						if (startTimeMs < 0) {
							startTimeMs = 0;
						}

						mp.seekTo((int) startTimeMs);

						mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
							@Override
							public void onSeekComplete(final MediaPlayer mp) {
								if (!limitsApplied && videoInfo != null && videoInfo.metadataType != VideoMetadataType.UNKNOWN && videoInfo.rotation != -1 && videoInfo.width != -1) {
									float height = 0;
									limitsApplied = true;

									int outputHeight = outputTexture.getHeight();
									int outputWidth = outputTexture.getWidth();
									float rotation = videoInfo.rotation;

									if (videoInfo.width < outputWidth) {
										height = (videoInfo.width / (float) outputWidth) * rotation;
										height = Math.min(outputHeight / 4f, height);
									} else {
										height = (outputWidth / (float) videoInfo.width) * rotation;
										height = Math.min(outputHeight / 4f, height);
									}

									if (frameHeight > 0 && frameWidth > 0) {
										outputTexture.setLayoutParams(new FrameLayout.LayoutParams(frameWidth, frameHeight, Gravity.CENTER));
									} else {
										outputTexture.setLayoutParams(new FrameLayout.LayoutParams(outputWidth, (int) (outputHeight - height), Gravity.CENTER));
									}
								}

								final float sliderStartPos = rangeSeekBar.getFirstSticker();
								final float startLimit = sliderStartPos;
								final float sliderEndPos = rangeSeekBar.getLastSticker();

								final long timeDuration = (endTimeMs - startTimeMs);
								// Handles at 100 and 500 px for 1000 to 3000 ms give 0.2 px per
								// ms; a zero-length range divides by 1 instead.
								playbackScale = 1f * (sliderEndPos - sliderStartPos) / (timeDuration == 0 ? 1 : timeDuration);
								startOffset = startLimit;

								rangeSeekBar.setSliderPosition(startLimit);
								rangeSeekBar.setShowSlider(true);

								mp.start();
								handler.postDelayed(positionUpdater, 50);
								isPlaying = true;
								updatePlayButton();

								thumbnailView.setVisibility(View.GONE);
							}
						});
					}
				});
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(final MediaPlayer mp) {
						stopPlayback();
					}
				});
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(final MediaPlayer mp, int what, int extra) {
						// The failed player is released and playback is stopped. Returning false may also
						// call the completion listener, which then finds no player.
						isPlaying = false;
						updatePlayButton();
						mp.release();
						mediaPlayer = null;
						stopPlayback();
						return false;
					}
				});
			}
		};

		// Every 50 ms, maps the current playback time to a slider pixel as startOffset +
		// playbackScale × (current - start), never left of startOffset. With the example above,
		// 2000 ms places the slider at 300. Reaching endTimeMs stops playback.
		positionUpdater = new Runnable() {
			@Override
			public void run() {
				float current = mediaPlayer.getCurrentPosition();
				float position = Math.max(startOffset, startOffset + playbackScale * (current - startTimeMs));
				rangeSeekBar.setSliderPosition(position);
				if (current >= endTimeMs) {
					stopPlayback();
				} else {
					handler.postDelayed(this, 50);
				}
			}
		};

		// All callbacks are empty; returning false from onSurfaceTextureDestroyed means the
		// TextureView does not release the SurfaceTexture itself.
		surfaceListener = new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {

			}

			@Override
			public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {

			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				return false;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {

			}
		};
	}



	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		// The Uri is saved under the same key the intent extra uses, alongside sourceTag and the
		// bar's own state.
		outState.putParcelable("afadgrsvggd", rangeSeekBar.onSaveInstanceState());
		outState.putParcelable("drfvbgtyhnj", originalUri);
		outState.putString("78bv6n87v6bn876", sourceTag);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		// Setting restoredFromState stops the layout listener from replacing the restored handle
		// values with ones derived from the frames.
		Parcelable savedRangeState = savedInstanceState.getParcelable("afadgrsvggd");
		if (savedRangeState != null) {
			rangeSeekBar.onRestoreInstanceState(savedRangeState);
			rangeSeekBar.invalidate();
			restoredFromState = true;
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

}
