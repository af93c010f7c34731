package com.cysavik.ar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cysavik.app.CysavikApp;
import com.cysavik.ar.game.ArContent;
import com.cysavik.cnsn.R;

/**
 * Edit and delete buttons for one AR content slot, shown over the AR view; the in-view
 * counterpart of EditMediaFragment (same layout). Edit on a text or title opens the text editor
 * through the listener, on an image or video asks the host for new media; delete removes the slot's
 * content. A tap outside the buttons, or scheduleHide, fades them out.
 */
public class ContentEditView extends FrameLayout {

    public interface EditListener {
        void onEdit(int position, ArContent content, com.cysavik.ar.utils.ArBitmapHolderFactory.TYPE type);

        void onDelete(int position, ArContent content);

        void onMediaEdit(int position);

        void onEditStarted();

        void onEditFinished();
    }

    private final TextView editButton;
    private final TextView deleteButton;
    private final View buttonsContainer;
    private EditListener listener;
    private int position = -1;
    private ArContent content;
    private ObjectAnimator showAnimator;
    ObjectAnimator hideAnimator;
    /** Set when a fade-out has finished and the view is gone; cleared by showButtons. */
    boolean hidden;

    public ContentEditView(Context context) {
        this(context, null);
    }

    public ContentEditView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.fragment_edit_media, this);
        editButton = (TextView) findViewById(R.id.edit_ar_media);
        deleteButton = (TextView) findViewById(R.id.delete_ar_media);
        buttonsContainer = findViewById(R.id.edit_image_ar_container);
        setOnClickListener(v -> hideButtons());
        editButton.setOnClickListener(this::onEditClicked);
        deleteButton.setOnClickListener(this::onDeleteClicked);
    }

    public void setOnResultListener(EditListener listener) {
        this.listener = listener;
    }

    public void bind(int position, ArContent content) {
        this.position = position;
        this.content = content;
        switch (content.getType()) {
            case IMAGE:
                editButton.setText(R.string.ar_edit_img);
                deleteButton.setText(R.string.ar_delete_img);
                break;
            case VIDEO:
                editButton.setText(R.string.ar_edit_video);
                deleteButton.setText(R.string.ar_delete_video);
                break;
            case TEXT:
                editButton.setText(R.string.ar_edit_txt);
                deleteButton.setText(R.string.ar_delete_txt);
                break;
            case TITLE:
                editButton.setText(R.string.ar_edit_title);
                deleteButton.setText(R.string.ar_delete_title);
                break;
        }
    }

    private void onEditClicked(View view) {
        hideButtons();
        if (listener == null || content == null) return;
        switch (content.getType()) {
            case IMAGE:
            case VIDEO:
                listener.onMediaEdit(position);
                break;
            case TEXT:
            case TITLE:
                listener.onEdit(position, content, content.getType().getArBitmapHolder());
                break;
        }
    }

    private void onDeleteClicked(View view) {
        hideButtons();
        if (listener != null && content != null) {
            listener.onDelete(position, content);
        }
    }

    /** Fades the buttons in; the AR scene is paused through the listener while they show. */
    public void showButtons() {
        if (hideAnimator != null && hideAnimator.isRunning()) {
            hideAnimator.cancel();
        }
        if (showAnimator != null && showAnimator.isRunning()) {
            return;
        }
        hidden = false;
        setVisibility(VISIBLE);
        showAnimator = ObjectAnimator.ofFloat(buttonsContainer, View.ALPHA, 0f, 1f);
        showAnimator.setDuration(500);
        showAnimator.start();
        buttonsContainer.setVisibility(VISIBLE);
        if (listener != null) {
            listener.onEditStarted();
        }
    }

    /** Fades the buttons out, then hides the view and resumes the scene through the listener. */
    public void hideButtons() {
        if (getVisibility() != VISIBLE) return;
        if (showAnimator != null && showAnimator.isRunning()) {
            showAnimator.cancel();
        }
        if (hideAnimator != null && hideAnimator.isRunning()) {
            return;
        }
        hideAnimator = ObjectAnimator.ofFloat(buttonsContainer, View.ALPHA, 1f, 0f);
        hideAnimator.setDuration(500);
        hideAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) return;
                setVisibility(GONE);
                hidden = true;
                if (listener != null) {
                    listener.onEditFinished();
                }
            }
        });
        hideAnimator.start();
    }

    /** For callers off the main thread (the GL thread's holder callbacks). */
    public void scheduleHide() {
        CysavikApp.getInstance().mainHandler.post(this::hideButtons);
    }
}
