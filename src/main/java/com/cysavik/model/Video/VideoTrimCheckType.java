package com.cysavik.model.Video;

/**
 * Trim check outcome stored in CheckResult and parcelled as its ordinal.
 */
public enum VideoTrimCheckType {
    NOT_TRIMMED,
    TRIMMED,
    NO_NEED;

    /**
     * Maps an ordinal back to its constant; an out-of-range number such as 7 or -1 falls back to
     * NOT_TRIMMED.
     */
    public static VideoTrimCheckType getValueByOrdinal(int number) {
        VideoTrimCheckType ret = VideoTrimCheckType.NOT_TRIMMED;
        for (VideoTrimCheckType type: VideoTrimCheckType.values()) {
            if (type.ordinal() == number) {
                ret = type;
                break;
            }
        }
        return ret;
    }
}
