/*
 * Preview screen for one wallpaper. It shows the drawable at the index passed in the extra and, on
 * confirm, returns that same index under the same key with RESULT_OK. Cancel only finishes the
 * activity.
 */
package com.cysavik.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.ui.adapter.chat.WallpaperAdapter;
import com.cysavik.ui.view.CustomImageView;

public class WallpaperActivity extends LifecycleActivity {
    public final static String EXTRA_WALLPAPER_UID = "ooeooxuydajcud";
    public final static String TAG = "WallpaperActivity";

    /**
     * Index into WallpaperAdapter.backgrounds; 13 is used when the extra is absent, and any value
     * must fall within that array's bounds.
     */
    private int selectedWallpaper = 13;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        // containsKey is checked first because getInt returns 0, not 13, for a missing key.
        if (extras != null && extras.containsKey(EXTRA_WALLPAPER_UID)) {
            selectedWallpaper = extras.getInt(EXTRA_WALLPAPER_UID);
        }

        View root = getLayoutInflater().inflate(R.layout.activity_wallpaper_view, null);
        setContentView(root);

        CustomImageView thumbView = (CustomImageView)root.findViewById(R.id.thumb_view);
        TextView setButton = (TextView)root.findViewById(R.id.set);
        TextView cancelButton = (TextView)root.findViewById(R.id.cancel);

        thumbView.setImageResource(WallpaperAdapter.backgrounds[selectedWallpaper]);

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putInt(EXTRA_WALLPAPER_UID, selectedWallpaper);
                Intent i = new Intent();
                i.putExtras(params);
                WallpaperActivity.this.setResult(RESULT_OK, i);
                WallpaperActivity.this.finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No setResult call is made, so the caller gets RESULT_CANCELED with no data.
                WallpaperActivity.this.finish();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Stored under the extra's key; onCreate reads the index only from the intent extras.
        state.putInt(EXTRA_WALLPAPER_UID, selectedWallpaper);

        super.onSaveInstanceState(state);
    }
}
