/*
 * Sticker search bar inflated from layout_sticker_search. Typed text goes, trimmed, to a
 * SearchCallback; a clear button empties the field, and a cancel button empties it and reports
 * cancellation. The text watcher and editor listener are attached in onAttachedToWindow and
 * removed in onDetachedFromWindow, so no search callbacks fire while the bar is detached.
 * setTextWithoutSearch fills the field without a search by arming suppressSearch for the next text
 * change.
 */
package com.cysavik.ui.view.chat;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.util.AppUtils;

public class StickerSearchLayout extends LinearLayout {
    public HackedEditText searchEditText;
    private View clearButton;
    private View cancelButton;
    private SearchCallback callback;
    private boolean suppressSearch;
    private TextWatcher searchTextWatcher;

    public StickerSearchLayout(Context context) {
        super(context);
        initViews();
    }

    public StickerSearchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public StickerSearchLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public StickerSearchLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.layout_sticker_search, this);

        // The view with id search_text must be a HackedEditText, or this cast throws
        // ClassCastException.
        searchEditText = (HackedEditText) findViewById(R.id.search_text);
        clearButton = findViewById(R.id.clear_search_input);
        cancelButton = findViewById(R.id.sticker_search_cancel);

        clearButton.setOnClickListener(v -> searchEditText.setText(""));
        cancelButton.setOnClickListener(v -> {
            // setText runs the watcher first, so when attached and not suppressed,
            // onSearchTextChanged("") reaches the callback before onSearchCancelled.
            searchEditText.setText("");
            if (callback != null) {
                callback.onSearchCancelled();
            }
        });

        searchTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (callback != null && !suppressSearch) {
                    callback.onSearchTextChanged(text.toString().trim());
                }
                // Cleared after every change, so suppression covers one change only; while
                // detached the watcher isn't called and the flag stays set.
                suppressSearch = false;
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // The length counts spaces that the trimmed query drops, e.g. a lone space shows
                // the clear button but sends "".
                if (s.length() > 0) {
                    clearButton.setVisibility(VISIBLE);
                } else {
                    clearButton.setVisibility(GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }
        };
    }

    public void setStickerSearchCallback(SearchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        searchEditText.addTextChangedListener(searchTextWatcher);
        searchEditText.setOnEditorActionListener(StickerSearchLayout::onEditorAction);
    }

    private static boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true marks a submit action as handled, so the editor's default action for it
        // doesn't run.
        return AppUtils.isSubmitAction(actionId, event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        searchEditText.removeTextChangedListener(searchTextWatcher);
        searchEditText.setOnEditorActionListener(null);
    }

    public void setTextWithoutSearch(final String text) {
        suppressSearch = true;
        searchEditText.setText(text);
        // Moves the cursor to the end of the new text; a null text throws at length().
        searchEditText.setSelection(text.length());
    }

    public HackedEditText getHackedEditText() {
        return searchEditText;
    }

    public interface SearchCallback {
        void onSearchTextChanged(String query);

        void onSearchCancelled();
    }
}
