/*
 * Concrete composite that inflates the default progress layout and keeps its animated child as a
 * plain StickerView; it offers only the three-argument constructor.
 */
package com.cysavik.ui.view.sticker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.cysavik.cnsn.R;

public class DefaultStickerView extends BasePreviewAndStickerView {

  /**
   * Has no initializer, so the value set by setStickerView during the superclass constructor is
   * kept.
   */
  private StickerView stickerView;

  public DefaultStickerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void setStickerView(View stickerView) {
    this.stickerView = (StickerView)stickerView;
  }

  @Override
  protected StickerView getStickerView() {
    return stickerView;
  }

  @Override
  protected int getLayout() {
    return R.layout.default_sticker_view_progress;
  }
}
