package com.cysavik.ui.view.chat.attachments.stickers.mvp;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps a character counter in the form "length/75". For example, 12 characters show "12/75".
 */
public final class ChatStickerPresenter$1 implements TextWatcher
{
    int selectionStart;
    final ChatStickerPresenter presenter;

    public ChatStickerPresenter$1(ChatStickerPresenter chatstickerpresenter)
    {
        presenter = chatstickerpresenter;
        selectionStart = 0;
    }

    /**
     * Detached while the counter updates, so any text change it causes cannot re-enter this
     * watcher.
     */
    public final void afterTextChanged(Editable s)
    {
        ((ChatStickerView) presenter.getMvpView()).getEditText().removeTextChangedListener(this);
        ((ChatStickerView) presenter.getMvpView()).showCharCounter((new StringBuilder()).append(s.length()).append("/75").toString());
        ((ChatStickerView) presenter.getMvpView()).getEditText().addTextChangedListener(this);
    }

    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        selectionStart = ((ChatStickerView) presenter.getMvpView()).getEditText().getSelectionStart();
    }

    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
}
