package com.cysavik.ui.fragment.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.GeoPoint;
import com.cysavik.ui.activity.MoisheActivity;
import com.fenlelix.imagepicker.ui.GalleryActivity;
import com.telrorix.presentation.main.EditorView;

import java.util.ArrayList;

/**
 * Hosts the camera editor for a caller (a chat, the profile...): runs the editor with the
 * activity's life cycle and hands the AR object the user picks back to the host, directly or
 * with a place chosen on the map.
 */
public class EditorV2Fragment extends Fragment implements EditorView.ActionProvider {
    /** Where the editor was opened from. */
    public enum OpenFrom {
        AR, CHAT, CHAT_LIST, CHAT_OPTIONS, CREATE_TWOSOME_CHAT, EDITOR, IMAGE, MAIN, MOISHE, PROFILE, SETTINGS, VIDEO
    }

    /** The host of the editor: told what the user picked. */
    public interface EditorCallback {
        void onArSelected(ChatARObject chatARObject);

        void onArPlaced(ChatARObject obj, GeoPoint point);

        void onArRemoved(ChatARObject object);

        void onArClosed();
    }

    private static final int REQUEST_PLACE = 6336;
    /** The gallery's request, also used by the main screen for its own editor. */
    public static final int REQUEST_GALLERY = 100;

    private EditorView editorView;
    private int galleryType;

    private EditorCallback getCallback() {
        Activity activity = getActivity();
        return activity instanceof EditorCallback ? (EditorCallback) activity : null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        editorView = new EditorView(inflater.getContext());
        Bundle args = getArguments();
        OpenFrom openFrom = OpenFrom.CHAT;
        if (args != null && args.getString("s786f98sd90f8a70s9df7a0978sf") != null) {
            openFrom = OpenFrom.valueOf(args.getString("s786f98sd90f8a70s9df7a0978sf"));
        }
        editorView.setOpenFrom(openFrom);
        editorView.setActionProvider(this);
        return editorView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editorView.onCreateEditor();
    }

    @Override
    public void onResume() {
        super.onResume();
        editorView.onResumeEditor();
    }

    @Override
    public void onPause() {
        editorView.paused = true;
        editorView.stopPreview(false, null);
        editorView.arAnimationController.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        editorView.onDestroyEditor();
        editorView.setActionProvider(null);
        super.onDestroyView();
    }

    @Override
    public void onPopupDismissed() {
        EditorCallback callback = getCallback();
        if (callback != null) {
            callback.onArClosed();
        }
    }

    /** Opens the gallery: 1 for photos, 2 for videos. */
    @Override
    public void onActionIndex(int i) {
        galleryType = i;
        startActivityForResult(galleryIntent(getActivity(), i), REQUEST_GALLERY);
    }

    /** The gallery the editor opens: 1 for photos, 2 for videos. */
    public static Intent galleryIntent(Context context, int i) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra("8fa7s87d9f8798ds7a9f87", false);
        intent.putExtra("w8er97w89r879w8e7r9w8e7r8", i == 2);
        return intent;
    }

    /** Opens post-processing of the editor with the first item the gallery returned. */
    public static void openPicked(EditorView editorView, Intent data, int galleryType) {
        ArrayList<Uri> uris = data.getParcelableArrayListExtra("f987a9fds7987sdf9a87df8");
        if (uris != null && !uris.isEmpty() && uris.get(0).getPath() != null) {
            boolean video = data.getBooleanExtra("is_video", galleryType == 2);
            editorView.openPostProcessing(video ? 2 : 1, uris.get(0).getPath(), false, true);
        }
    }

    @Override
    public void onActionArObject(ChatARObject arObject) {
        EditorCallback callback = getCallback();
        if (callback != null) {
            callback.onArSelected(arObject);
        }
    }

    /** The object is to be left at a place: the map picks it and the result comes back here. */
    @Override
    public void onActionMoisheObject(ChatARObject arObject) {
        Intent intent = new Intent(getActivity(), MoisheActivity.class);
        intent.putExtra("ar_content", arObject);
        Bundle args = getArguments();
        if (args != null && args.containsKey("rtjkdjhsfh")) {
            intent.putExtra("rtjkdjhsfh", args.getLong("rtjkdjhsfh"));
        }
        startActivityForResult(intent, REQUEST_PLACE);
    }

    @Override
    public void onActionPostObject(ChatARObject arObject) {
        EditorCallback callback = getCallback();
        if (callback != null) {
            callback.onArSelected(arObject);
        }
    }

    @Override
    public void onActionSelectIndex(int i) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PLACE && resultCode == REQUEST_PLACE && data != null) {
            EditorCallback callback = getCallback();
            if (callback != null) {
                ChatARObject object = data.getParcelableExtra("ar_content");
                GeoPoint point = data.getParcelableExtra("iorewpjpoerjtiojffig90i30u4t8re");
                callback.onArPlaced(object, point);
            }
        } else if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK && data != null) {
            openPicked(editorView, data, galleryType);
        }
    }
}
