/*
 * Fragment that offers edit and delete for one placed AR item. onCreateView reads the item index
 * and content from the arguments and labels both buttons for the content's type, and onViewCreated
 * fades the container in. Edit closes the fragment and reopens the gallery or the text fragment,
 * while delete passes the item to the activity and closes. A tap on the background fades out, and
 * EditMediaHideListener closes the fragment when that fade ends. fadeIn and fadeOut each cancel
 * the other's running animator.
 */
package com.cysavik.ar;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavik.app.CysavikApp;
import com.cysavik.ar.game.ArContent;
import com.cysavik.cnsn.R;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class EditMediaFragment extends Fragment {

    public static final String TAG = "k";

    private TextView editButton, deleteButton;
    View mediaContainer;
    int index;
    private ArContent arContent;
    private ARActivity activity;
    private ObjectAnimator showAnimator;
    ObjectAnimator hideAnimator;
    /**
     * Set by EditMediaHideListener after a completed fade-out has closed the fragment.
     */
    boolean hidden;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_media, container, false);
        // Taps on the background outside the buttons start the fade-out instead of closing at
        // once.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                fadeOut();
            }
        });

        editButton = (TextView) view.findViewById(R.id.edit_ar_media);
        activity = (ARActivity) getActivity();
        editButton.setOnClickListener(this::onEditClicked);
        mediaContainer = view.findViewById(R.id.edit_image_ar_container);

        deleteButton = (TextView) view.findViewById(R.id.delete_ar_media);
        deleteButton.setOnClickListener(this::onDeleteClicked);
        // -1 when the index argument is missing.
        index = getArguments().getInt("348c7n5938745m89", -1);
        final Bundle bundle = getArguments();
        // Must follow the findViewById calls, because setArContent writes both button labels.
        setArContent((ArContent) bundle.getParcelable("sdfsdf8s7d9f87s9d8f710"));
        return view;
    }

    private void onEditClicked(final View view) {
        // The local copy keeps the activity for the calls below, independent of the field that
        // onDestroy sets to null.
        final ARActivity activity = this.activity;
        this.activity.superOnBackPressed();
        // Images and videos reopen the gallery for this index; text and titles reopen the text
        // fragment with the content and its holder type.
        switch (arContent.getType()) {
            case IMAGE:
            case VIDEO:
                activity.openGallery(index);
                break;
            case TEXT:
            case TITLE:
                activity.showArFragment(index, arContent, arContent.getType().getArBitmapHolder());
                break;
        }
    }

    private void onDeleteClicked(final View view) {
        // Passes this index and content to setArHolderContent, then closes without the fade.
        activity.setArHolderContent(index, arContent);
        activity.superOnBackPressed();
    }

    public final void setArContent(final ArContent arContent) {
        this.arContent = arContent;
        // A null content throws NullPointerException here; a type outside the four cases keeps the
        // layout's labels.
        switch (this.arContent.getType()) {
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

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fadeIn();
    }

    public final void fadeIn() {
        // A running fade-out is cancelled so its listener skips closing; a fade-in already running
        // is left to finish.
        if (hideAnimator != null) {
            if (hideAnimator.isRunning()) {
                hideAnimator.cancel();
            }
        }
        if (showAnimator != null) {
            if (showAnimator.isRunning()) {
                return;
            }
        }

        showAnimator = ObjectAnimator.ofFloat(mediaContainer, View.ALPHA, 0f, 1f);
        showAnimator.setDuration(500);
        showAnimator.start();
        // Visibility is set after start, so the container appears from alpha 0 and reaches full
        // opacity over 500 ms.
        mediaContainer.setVisibility(View.VISIBLE);
    }

    @UiThread
    public void fadeOut() {
        if (showAnimator != null) {
            if (showAnimator.isRunning()) {
                showAnimator.cancel();
            }
        }
        if (hideAnimator != null) {
            if (hideAnimator.isRunning()) {
                return;
            }
        }
        // Each fade-out gets a new listener, so a cancel flag from an earlier fade cannot block
        // this one; visibility is left alone and closing is left to the listener.
        hideAnimator = ObjectAnimator.ofFloat(mediaContainer, View.ALPHA, 1f, 0f);
        hideAnimator.setDuration(500);
        hideAnimator.addListener(new EditMediaHideListener(this));
        hideAnimator.start();
    }

    public final void hideOnMainThread() {
        // Posting to the main handler lets callers on other threads trigger fadeOut, which must
        // run on the UI thread.
        CysavikApp.getInstance().mainHandler.post(this::fadeOut);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity = null;
    }
}
