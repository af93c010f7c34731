/*
 * Holds one shared set of Universal Image Loader display options and a loader configuration. Each
 * slot is a public mutable field that this class never assigns, so it stays null until code with
 * access to the field stores a value. The getters return the fields as they stand. The single
 * instance is created by the nested DisplayOptions holder on its first getInstance call, and the
 * outer static getInstance just forwards to it.
 */
package com.cysavik.util.image;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public final class ImageOptions {
    public DisplayImageOptions defaultOptions;
    public DisplayImageOptions listOptions;
    public DisplayImageOptions previewOptions;
    public DisplayImageOptions fullOptions;
    public DisplayImageOptions gridOptions;

    public DisplayImageOptions smallOptions;
    public DisplayImageOptions avatarOptions;
    public DisplayImageOptions bigOptions;
    public DisplayImageOptions zoomOptions;
    public DisplayImageOptions galleryOptions;
    public DisplayImageOptions thumbOptions;
    public DisplayImageOptions stickerOptions;
    public ImageLoaderConfiguration loaderConfig;
    public DisplayImageOptions roundOptions;
    public DisplayImageOptions stubOptions;
    public DisplayImageOptions wideOptions;
    public DisplayImageOptions iconOptions;
    public DisplayImageOptions bannerOptions;
    public DisplayImageOptions coverOptions;
    public DisplayImageOptions albumOptions;
    public DisplayImageOptions mediumOptions;
    public DisplayImageOptions tinyOptions;
    public DisplayImageOptions chatImageOptions;
    public DisplayImageOptions emptyOptions;

    public final DisplayImageOptions getSmallOptions() {
        return smallOptions;
    }

    public final DisplayImageOptions getAvatarOptions() {
        return avatarOptions;
    }


    public final DisplayImageOptions getChatImageOptions() {
        return chatImageOptions;
    }

    public final DisplayImageOptions getStickerOptions() {
        return stickerOptions;
    }

    public final DisplayImageOptions getThumbOptions() {
        return thumbAltOptions;
    }

    public final DisplayImageOptions getGroupOptions() {
        return groupOptions;
    }

    public final DisplayImageOptions getBlurOptions() {
        return blurOptions;
    }

    public final DisplayImageOptions getStubOptions() {
        return stubOptions;
    }

    /**
     * Private, so the holder's INSTANCE is the only instance this class builds.
     */
    private ImageOptions() {
    }

    public static final class DisplayOptions {
        /**
         * Built when the JVM initialises DisplayOptions, which happens on the first getInstance
         * call; class initialisation is thread-safe, so no locking is needed.
         */
        private static final ImageOptions INSTANCE = new ImageOptions();

        private DisplayOptions() { }

        public static ImageOptions getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Returns the same object as DisplayOptions.getInstance(), so either entry point may be used.
     */
    public static ImageOptions getInstance(){
        return DisplayOptions.getInstance();
    }

    /**
     * These are ordinary instance fields like the ones declared above, and this class leaves them
     * unset as well.
     */
    public DisplayImageOptions groupOptions;
    public DisplayImageOptions thumbAltOptions;
    public DisplayImageOptions profileSmallOptions;
    public DisplayImageOptions profileLargeOptions;
    public DisplayImageOptions contactOptions;
    public DisplayImageOptions blurOptions;
    public DisplayImageOptions groupAvatarOptions;
    public DisplayImageOptions secondaryOptions;
    public DisplayImageOptions alternateOptions;
    public DisplayImageOptions cardOptions;
    public DisplayImageOptions profileOptions;
    public DisplayImageOptions options;

    public final DisplayImageOptions getProfileOptions() {
        return profileOptions;
    }
}
