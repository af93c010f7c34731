/*
 * Hosts the editor fragment full screen and turns its callbacks into activity results. onCreate
 * injects Dagger dependencies and then adds EditorV2Fragment once, copying the chat id and the
 * OpenFrom name from the intent into its arguments. Immersive flags are reapplied on resume, on
 * focus gain and when the fragment reports that AR has closed. AR selection and placement finish
 * with code 4321 and removal with 3542. Result codes 202 to 204 from launched activities are
 * passed straight through, and answers to permission request 107 go to analytics and may close the
 * screen.
 */
package com.cysavik.ui.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;

import com.injection.view.support.SupportInjectorHolder;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.GeoPoint;
import com.cysavik.ui.fragment.editor.EditorV2Fragment;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.PermissionUtils;

import dagger.android.AndroidInjection;
import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Inject;

public class EditorV2Activity extends BaseAppCompatActivity implements SupportInjectorHolder,
        EditorV2Fragment.EditorCallback {

    /**
     * Filled by AndroidInjection.inject and handed out through getAndroidInjector for View
     * injection.
     */
    @Inject
    DispatchingAndroidInjector<View> androidInjector;


    /**
     * This and getPendingRunnable both return null unconditionally.
     */
    public final Runnable getStartRunnable() {
        return null;
    }

    public final Runnable getPendingRunnable() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate so dependencies exist before restored fragments
        // attach.
        AndroidInjection.inject(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor2);

        // On recreation the restored fragment keeps this tag, so nothing is added twice.
        if (getSupportFragmentManager().findFragmentByTag(EditorV2Fragment.class.getSimpleName())
                == null) {

            final Fragment fragment = EditorV2Fragment.instantiate(
                    this,
                    EditorV2Fragment.class
                            .getName());

            final Bundle bundle = new Bundle();
            if (getIntent() != null) {
                if (getIntent().hasExtra("rtjkdjhsfh")) {
                    bundle.putLong("rtjkdjhsfh",
                                   getIntent().getLongExtra("rtjkdjhsfh", 0));
                }
                // valueOf needs the extra to be an exact OpenFrom constant name. A missing extra
                // throws NullPointerException and an unknown name throws IllegalArgumentException;
                // a valid name is stored unchanged.
                bundle.putString("s786f98sd90f8a70s9df7a0978sf",
                                 EditorV2Fragment.OpenFrom.valueOf(
                                         getIntent().getStringExtra(
                                                 "s786f98sd90f8a70s9df7a0978sf"))
                                                          .name());
            }
            fragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction()
                                       .add(R.id.root,
                                            fragment,
                                            EditorV2Fragment.class.getSimpleName())
                                       .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume, so the bars are hidden again each time the screen comes back.
        invalidateFullscreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            invalidateFullscreen();

            // Added on each focus gain and never cleared in this class.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void invalidateFullscreen() {
        // The layout flags let content draw behind the system bars. The hide flags combined with
        // IMMERSIVE_STICKY keep the bars hidden, showing them only briefly after a swipe.
        getWindow().getDecorView()
                   .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                 | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                 | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                 | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                 | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                 | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Matches on the result code, not the request code. Any launched activity returning 202,
        // 203 or 204 therefore closes this one with the same code and data.
        switch (resultCode) {
            case 202:
            case 203:
            case 204: {
                setResult(resultCode, data);
                finish();
                break;
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Sends one analytics event per permission with "Yes" or "No". Any permission other than
        // camera or microphone is logged as "File Access".
        if (requestCode == 107) {
            boolean shouldFinish = false;
            for (int i = 0; i < grantResults.length; i++) {
                String type;
                switch (permissions[i]) {
                    case Manifest.permission.CAMERA: {
                        type = "Camera";
                        break;
                    }
                    case Manifest.permission.RECORD_AUDIO: {
                        type = "Microphone";
                        break;
                    }
                    default: {
                        type = "File Access";
                        break;
                    }
                }
                final String permissionStatus = grantResults[i] == PackageManager.PERMISSION_GRANTED
                        ? "Yes"
                        : "No";
                GoogleAnalyticsTracker.sendEvent("System permissions", type, permissionStatus);

                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    // A denial that is still not granted and has no rationale to show returns at
                    // once. Later permissions go unlogged and the screen stays open.
                    if (!PermissionUtils.isPermissionGranted(permissions[i])
                            && !ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            permissions[i])) {
                        return;
                    }
                    // For example, camera granted and microphone denied with a rationale available
                    // logs two events, then onBackPressed runs once after the loop.
                    shouldFinish = true;
                }
            }

            if (shouldFinish) {
                onBackPressed();
            }
        }
    }

    @Override
    public final AndroidInjector<View> getAndroidInjector() {
        return androidInjector;
    }

    @Override
    public final void onArSelected(ChatARObject chatARObject) {
        Intent result = new Intent();
        result.putExtra("sdfsdouoisiuon23", chatARObject);
        setResult(4321, result);
        finish();
    }

    @Override
    public final void onArPlaced(final ChatARObject obj, final GeoPoint point) {
        final Intent result = new Intent();
        result.putExtra("sdfsdouoisiuon23", obj);
        result.putExtra("iorewpjpoerjtiojffig90i30u4t8re", point);
        setResult(4321, result);
        finish();
    }

    @Override
    public final void onArRemoved(final ChatARObject object) {
        final Intent result = new Intent();
        // Removal uses its own key and code 3542, unlike the 4321 results.
        result.putExtra("result_ar_obj", object);
        setResult(3542, result);
        finish();
    }

    @Override
    public final void onArClosed() {
        invalidateFullscreen();
    }

    /**
     * componentName is built during class initialization from CysavikApp.getInstance(), so the app
     * instance must exist before this class is first used.
     */
    @RequiresApi
    public static ComponentName getStaticComponentName() {
        return componentName;
    }
    @RequiresApi
    public static final ComponentName componentName =
            new ComponentName(CysavikApp.getInstance(),
                              EditorV2Activity.class);
}
