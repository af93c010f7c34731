/*
 * Composite for search results that inflates the search layout and keeps its animated child as a
 * plain StickerView. It loads previews with the banner display options in place of the base
 * class's profile-large options.
 */
package com.cysavik.ui.view.sticker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.cysavik.cnsn.R;
import com.cysavik.util.image.ImageOptions;

public class SearchPreviewAndStickerView extends BasePreviewAndStickerView {
  /**
   * Assigned from the superclass constructor through setStickerView; having no initializer, it
   * keeps that value.
   */
  private StickerView stickerView;

  public SearchPreviewAndStickerView(Context context) {
    super(context);
  }

  public SearchPreviewAndStickerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SearchPreviewAndStickerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void setStickerView(View stickerView) {
    this.stickerView = (StickerView) stickerView;
  }

  @Override
  protected StickerView getStickerView() {
    return stickerView;
  }

  @Override
  protected DisplayImageOptions getImageLoaderOptions() {
    return ImageOptions.DisplayOptions.getInstance().bannerOptions;
  }

  @Override
  protected int getLayout() {
    return R.layout.search_sticker_and_preview;
  }
}
