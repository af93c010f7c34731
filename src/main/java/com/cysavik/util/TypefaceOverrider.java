package com.cysavik.util;

import android.graphics.Typeface;

import com.cysavik.app.CysavikApp;

import java.lang.reflect.Field;

public final class TypefaceOverrider {

    /**
     * Using reflection to override a static typeface field of {@link Typeface}.
     *
     * @param fieldName name of the static field
     * @param typeface  typeface to set
     */
    public static void setStaticTypefaceField(String fieldName, Typeface typeface) {
        try {
            final Field staticField = Typeface.class.getDeclaredField(fieldName);
            staticField.setAccessible(true);
            staticField.set(null, typeface);
        } catch (NoSuchFieldException e) {
            CysavikApp.reportNonFatal(e);
        } catch (IllegalAccessException e) {
            CysavikApp.reportNonFatal(e);
        }
    }
}
