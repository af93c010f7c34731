/*
 * Holds editor UI strings: the mode labels and the label for the image action.
 */
package com.cysavik.constants;

public final class EditorTexts {
    public static final class ModeLabels {
        /**
         * Public static but not final, so any code can replace these labels at runtime.
         */
        public static String nothingLabel = "Nothing";
        public static String gyroscopeLabel = "Gyroscope";
        public static String arModeLabel = "AR mode";
    }

    public static final class ImageEditorTexts {
        public static final class ActionLabels {
            /**
             * Zero gives "add an image"; any other count, negatives included, gives "edit images".
             */
            public static String imageActionLabel(long imageUriCount) {
                if (imageUriCount == 0) {
                    return "add an image";
                } else {
                    return "edit images";
                }
            }
        }
    }
}
