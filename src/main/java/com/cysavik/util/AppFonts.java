/*
 * Loads three Roboto weights from the app assets into one shared instance and applies them to
 * TextViews. The holder class creates that instance on the first getInstance call, and by then
 * CysavikApp.getInstance() must already return the running app.
 */
package com.cysavik.util;

import android.graphics.Typeface;
import android.widget.TextView;

import com.cysavik.app.CysavikApp;

public final class AppFonts {
    public Typeface lightTypeface;
    public Typeface regularTypeface;
    public Typeface mediumTypeface;

    private AppFonts() {
        // If any of the three loads throws, the failure is reported as non-fatal and all three
        // fields are reset to system fallbacks, so fonts loaded before the failure are dropped
        // too; medium falls back to bold.
        try {
            lightTypeface = Typeface.createFromAsset(CysavikApp.getInstance().getAssets(), "fonts/Roboto-Light.ttf");
            regularTypeface = Typeface.createFromAsset(CysavikApp.getInstance().getAssets(), "fonts/Roboto-Regular.ttf");
            mediumTypeface = Typeface.createFromAsset(CysavikApp.getInstance().getAssets(), "fonts/Roboto-Medium.ttf");
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
            lightTypeface = Typeface.SANS_SERIF;
            regularTypeface = Typeface.SANS_SERIF;
            mediumTypeface = Typeface.DEFAULT_BOLD;
        }
    }

    public static AppFonts getInstance() {
        return InstanceHolder.getInstance();
    }

    public final Typeface getRegularTypeface() {
        return regularTypeface;
    }

    public final void applyLightTypeface(TextView textView) {
        textView.setTypeface(lightTypeface);
    }

    public final void applyRegularTypeface(TextView textView) {
        textView.setTypeface(regularTypeface);
    }

    public final void applyMediumTypeface(TextView textView) {
        textView.setTypeface(mediumTypeface);
    }

    public static final class InstanceHolder {
        private static final AppFonts INSTANCE = new AppFonts();

        private InstanceHolder() {
            //unused
        }

        public static AppFonts getInstance() {
            return INSTANCE;
        }
    }
}
