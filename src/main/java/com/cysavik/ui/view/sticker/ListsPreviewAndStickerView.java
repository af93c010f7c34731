/*
 * Composite for sticker lists that reports display changes to a StickerCallback and can start a
 * download. Playing a sticker calls onCleared, and showing a still preview calls onSelected with
 * that sticker; each runs after the base behaviour. startDownload marks the sticker SHOW, so the
 * next bind shows the progress ring, starting at 0 when no progress is given.
 */
package com.cysavik.ui.view.sticker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.cysavik.cnsn.R;
import com.cysavik.database2.Sticker;
import com.cysavik.listeners.OnItemDownloadListener;

public class ListsPreviewAndStickerView extends BasePreviewAndStickerView {

  private ListsStickerView listsStickerView;
  private StickerCallback listener;
  private OnItemDownloadListener<Sticker> downloadListener;

  public ListsPreviewAndStickerView(Context context) {
    super(context);
  }

  public ListsPreviewAndStickerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ListsPreviewAndStickerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void setStickerView(View stickerView) {
    this.listsStickerView = (ListsStickerView)stickerView;
  }

  @Override
  protected StickerView getStickerView() {
    return listsStickerView;
  }

  @Override
  protected final void startPlay(Sticker sticker) {
    super.startPlay(sticker);
    if (listener != null) {
      listener.onCleared();
    }
  }

  @Override
  protected final void showPreview(final Sticker sticker) {
    super.showPreview(sticker);
    if (listener != null) {
      listener.onSelected(sticker);
    }
  }

  public void setOnItemDownloadListener(OnItemDownloadListener<Sticker> onItemDownloadListener) {
    this.downloadListener = onItemDownloadListener;
  }

  /**
   * setOnItemDownloadListener must have been called, and the layout must hold a download icon,
   * because both are used here without null checks.
   */
  public final void startDownload(Sticker sticker) {
    sticker.setProgressStatus(Sticker.ProgressStatus.SHOW);
    downloadListener.onItemDownload(sticker);
    progress.setVisibility(VISIBLE);
    downloadIcon.setVisibility(GONE);
  }

  @Override
  protected int getLayout() {
    return R.layout.lists_sticker_and_preview;
  }

  public ListsStickerView getListsStickerView() {
    return listsStickerView;
  }

  public void setListener(StickerCallback listener) {
    this.listener = listener;
  }

}
