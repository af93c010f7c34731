/*
 * Shows a grid of chat wallpapers and opens WallpaperActivity with the tapped position. A
 * confirmed result passes the returned wallpaper id to the ChatOptionsFragment found under its
 * class name as tag, and then pops the back stack. The host must be ChatActivity, because onCreate
 * casts to it.
 */
package com.cysavik.ui.fragment.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.WallpaperActivity;
import com.cysavik.ui.adapter.chat.WallpaperAdapter;
import com.cysavik.ui.view.CustomImageView;

public final class WallpaperGalleryFragment extends Fragment {
    /**
     * Set by a cast in onCreate and used for back-stack changes and fragment lookup.
     */
    private ChatActivity chatActivity;

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        chatActivity = (ChatActivity) getActivity();
    }

    @Override
    public final View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        final ViewGroup layout =
                (ViewGroup) inflater.inflate(R.layout.fragment_grid_wallpapers, container, false);

        final Activity activity = getActivity();
        // Unlike screens locked to portrait, this one lets the user's rotation setting decide
        // orientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        GridView gridView = (GridView) layout.findViewById(R.id.gridView);
        gridView.setAdapter(new WallpaperAdapter(getActivity()));

        CustomImageView back = (CustomImageView) layout.findViewById(R.id.back);
        back.setOnClickListener(this::goBack);

        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText(getString(R.string.wallpapers_gallery));

        gridView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                        Intent i =
                                new Intent(
                                        getActivity(), WallpaperActivity.class);
                        // The wallpaper activity gets the grid position, and onActivityResult
                        // reads an int back under the same key.
                        i.putExtra("ooeooxuydajcud", position);

                        // Above API 15 the fragment itself starts the activity, so the result
                        // comes to this fragment's onActivityResult. The older branch starts it
                        // from the host activity, which delivers the result to the activity
                        // instead.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            /*
                             * We set a drawing cache to the view.
                             */
                            v.setDrawingCacheEnabled(true);
                            /*
                             * We clear the pressed state of the view.
                             */
                            v.setPressed(false);
                            /*
                             * Now we must refresh the new state.
                             */
                            v.refreshDrawableState();
                            /*
                             * We open the selected wallpaper.
                             */
                            startActivityForResult(i, 106);
                            /*
                             * Then we disable the drawing cache of the view.
                             */
                            v.setDrawingCacheEnabled(false);
                        } else {
                            // The same pressed-state reset as in the branch above, done before
                            // leaving the screen.
                            v.setDrawingCacheEnabled(true);
                            v.setPressed(false);
                            v.refreshDrawableState();
                            getActivity()
                                    .startActivityForResult(i, 106);
                            v.setDrawingCacheEnabled(false);
                        }
                    }
                });


        return layout;
    }


    private void goBack(View view) {
        chatActivity.popBackStack(this);
    }


    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result or one without data leaves the gallery open and changes nothing.
        if (resultCode != FragmentActivity.RESULT_OK || data == null) return;

        switch (requestCode) {
            case 106: {
                final int id = data.getExtras().getInt("ooeooxuydajcud");
                final ChatOptionsFragment chatOptionsFragment = (ChatOptionsFragment) chatActivity.getSupportFragmentManager().findFragmentByTag(
                        ChatOptionsFragment.class.getName());
                // If no options fragment is found, the chosen id is dropped, but the gallery still
                // closes.
                if (chatOptionsFragment != null)
                    chatOptionsFragment.onWallpaperSelected(id);

                // Closes by popping the latest back-stack entry, whereas goBack pops this fragment
                // by reference.
                chatActivity.getSupportFragmentManager().popBackStack();

                break;
            }
        }
    }
}
