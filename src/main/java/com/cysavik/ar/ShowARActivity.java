/*
 * Shows an AR message in a ReplyArView: start packs the state name, the user and optional content
 * into the launch intent and opens the screen for a result, and initViews sets the layout and
 * binds the view to the base class's game field.
 */
package com.cysavik.ar;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.cysavik.ar.game.ReplyArView;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.User;
import com.cysavik.ui.MessageHelper;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class ShowARActivity extends ARBaseActivity<ReplyArView> {
    /**
     * Below API 16 an error toast replaces the launch; request code 300 lets the caller recognise
     * the result.
     */
    @RequiresApi(api = 15)
    public static void start(@NonNull Activity activity, @NonNull ARState state, @NonNull User user, @Nullable ChatARObject chatARObject) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            final Intent intent = new Intent(activity, ShowARActivity.class);
            intent.putExtra("ieriogjoiegj4i9hti0yh9mglfk", state.name());
            // The cast selects the Parcelable overload of putExtra.
            intent.putExtra("afagadgadgczb", (Parcelable) user);
            if (chatARObject != null) {
                // Without content the extra is left out, not set to null.
                intent.putExtra("ar_content", chatARObject);
            }
            activity.startActivityForResult(intent, 300);
        } else {
            MessageHelper.showStringToastDefault(R.string.error);
        }
    }

    @Override
    public final void initViews() {
        setContentView(R.layout.activity_show_ar);
        game = (ReplyArView) findViewById(R.id.show_ar_view);
    }
}
