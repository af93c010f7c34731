/*
 * Binds a Sticker to a composite view made of a still preview image, a donut progress ring, an
 * optional download icon and an animated StickerView child supplied by a subclass. bind chooses
 * among three outcomes: the preview with progress while loading, playback through startPlay, or
 * the still preview through showPreview. Subclasses pick the layout through getLayout and store
 * and return the animated child through setStickerView and getStickerView. The StickerView tag and
 * the preview tag each hold the sticker last bound to them, which lets bind and loadPreview skip
 * repeated work.
 */
package com.cysavik.ui.view.sticker;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.cnsn.R;
import com.cysavik.database1.StickerPack;
import com.cysavik.database2.Sticker;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.util.sticker.StickerCache;
import com.cysavik.util.image.ImageOptions;

public abstract class BasePreviewAndStickerView extends FrameLayout {
  private CustomImageView   preview;
  protected View            downloadIcon;
  protected DonutProgress   progress;

  protected Sticker         currentSticker;

  public boolean            playing;

  public BasePreviewAndStickerView(Context context) {
    super(context);
    initViews(context);
  }

  public BasePreviewAndStickerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews(context);
  }

  public BasePreviewAndStickerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews(context);
  }

  /**
   * Called from every constructor, before any subclass constructor body runs. preview and progress
   * are later used without null checks, so the layout must contain them; download_icon may be
   * absent, which is why bind checks it for null.
   */
  private void initViews(Context context) {
    inflate(context, getLayout(), this);
    preview = (CustomImageView) findViewById(R.id.sticker_preview);
    progress = (DonutProgress) findViewById(R.id.item_sticker_main_progress);
    setStickerView(findViewById(R.id.sticker_movie));
    downloadIcon = findViewById(R.id.download_icon);
  }

  /**
   * Если в процессе загрузки находимся, то показываем превью и progress
   * Иначе сразу превью или проигрываем стикер
   * Если этот стикер уже привязан к StickerView, то дальше лезть не надо
   */
  public final void bind(Sticker sticker, Integer progressValue) {
    String name = sticker.getName();
    new StringBuilder("bind sticker name =").append(name);

    // The weak-integrity result is used as the play flag: when it is true the download icon is
    // hidden, and when it is false the icon is shown.
    boolean needPlay = sticker.isIntegrityWeak();
    if (downloadIcon != null) {
      downloadIcon.setVisibility(needPlay ? GONE : VISIBLE);
    }
    new StringBuilder("bind sticker id =").append(sticker.getServer_id()).append(" needPlay ").append(needPlay);

    setNeedPlay(sticker, needPlay);

    // Loading state comes from progressValue: null or -1 means no download is running, while a
    // value such as 40 means loading at 40 percent.
    boolean imatedGif = progressValue != null && progressValue != -1;
    Sticker.ProgressStatus progressStatus = sticker.getProgressStatus();
    // The sticker's status overrides the caller's value. UNCERTAIN defers to resolveUncertain,
    // SHOW forces the loading state starting from 0 when no progress was given, and HIDE and
    // AFTER_FULL_LOAD cancel it.
    switch (progressStatus) {
      case UNCERTAIN:
        imatedGif = resolveUncertain(imatedGif);
        break;
      case SHOW:
        if (!imatedGif) {
          progressValue = 0;
          imatedGif = true;
        }
        break;
      case HIDE:
      case AFTER_FULL_LOAD:
        imatedGif = false;
        break;
      default:
        break;
    }

    this.currentSticker = sticker;

    // The tag equals the sticker only after a bind that took the playback branch, so rebinding the
    // same sticker leaves the running animation untouched; currentSticker is still updated above.
    if (getStickerView().getTag() != null && getStickerView().getTag().equals(sticker)) {
      return;
    }
    getStickerView().setVisibility(GONE);
    getStickerView().release();

    // In the loading branch the preview stays up and the tag is cleared, so the next bind is not
    // skipped. At 100 percent the sticker is marked playable and played at once; otherwise the
    // ring shows the value.
    if (imatedGif) {
      loadPreview(sticker);
      getStickerView().setTag(null);
      getStickerView().release();
      if (progressValue == 100) {
        sticker.setNeedPlaySticker(true);
        startPlay(sticker);
      } else {
        progress.setVisibility(VISIBLE);
        progress.setProgress(progressValue);
      }
      return;
    }

    // When nothing is loading, the flag stored through setNeedPlay decides: play and tag the view
    // with the sticker, or show the still preview with the tag cleared.
    if (sticker.isNeedPlaySticker()) {
      startPlay(sticker);
      getStickerView().setTag(sticker);
    } else {
      loadPreview(sticker);
      getStickerView().setTag(null);
      showPreview(sticker);
    }
  }

  /**
   * Hook for subclasses; by default it stores the flag on the sticker, and bind reads it back
   * later through isNeedPlaySticker.
   */
  protected void setNeedPlay(Sticker sticker, boolean needPlay) {
    sticker.setNeedPlaySticker(needPlay);
  }

  /**
   * Marking the sticker AFTER_FULL_LOAD makes later binds skip the loading branch. The boolean
   * from setSticker decides between starting the animation and falling back to the still preview
   * with the movie cleared.
   */
  protected void startPlay(Sticker sticker) {
    sticker.setProgressStatus(Sticker.ProgressStatus.AFTER_FULL_LOAD);
    preview.setVisibility(GONE);
    progress.setVisibility(GONE);
    getStickerView().setVisibility(VISIBLE);
    new StringBuilder("startPlay ").append(sticker.getName());
    playing = getStickerView().setSticker(sticker);
    if (playing) {
      getStickerView().setVisibility(VISIBLE);
      preview.setVisibility(GONE);
      getStickerView().startAnimation();
    } else {
      getStickerView().setVisibility(GONE);
      getStickerView().setMovie(null);
      loadPreview(sticker);
      preview.setVisibility(VISIBLE);
    }
  }

  protected abstract int getLayout();

  protected abstract void setStickerView(View stickerView);
  protected abstract StickerView getStickerView();

  protected void showPreview(final Sticker sticker) {
    preview.setVisibility(VISIBLE);
    progress.setVisibility(GONE);
    getStickerView().setVisibility(GONE);
    getStickerView().release();
  }

  /**
   * Preset pack stickers load from a drawable resource looked up by their name without prefix,
   * with no tint. All others load from the sticker's preview URI and get the stub tint color
   * filter.
   */
  public void loadPreview(Sticker sticker) {
    if (preview.getTag() != null && preview.getTag().equals(sticker)) {
      return;
    } else {
      preview.setTag(sticker);
    }
    if (StickerPack.isPresetPack(sticker.getGroup())) {
      preview.clearColorFilter();
      ImageLoader imageLoader = ImageLoader.getInstance();
      StickerCache.InstanceHolder.getInstance();
      String stubName = sticker.getNameWithoutPrefix();
      String uri = "drawable://" + StickerCache.getStickerResId(stubName);
      imageLoader.displayImage(uri, preview, getImageLoaderOptions());
    } else {
      ImageLoader.getInstance().displayImage(sticker.getPreview(), preview, getImageLoaderOptions());
      applyStubTint();
    }
  }

  protected void applyStubTint() {
    preview.setColorFilter(ContextCompat.getColor(getContext(), R.color.sticker_stub_tint));
  }

  public Sticker getCurrentSticker() {
    return currentSticker;
  }

  protected DisplayImageOptions getImageLoaderOptions() {
    return ImageOptions.DisplayOptions.getInstance().profileLargeOptions;
  }

  /**
   * Hook for the UNCERTAIN status; by default it keeps the loading state derived from
   * progressValue.
   */
  protected boolean resolveUncertain(boolean isLoading) {
    return isLoading;
  }
}
