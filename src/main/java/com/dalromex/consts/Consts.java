package com.dalromex.consts;

/**
 * Call constants: the media type of a call as the server names it, the call's direction, and the
 * final status posted as a call message.
 */
public final class Consts {

    private Consts() {
    }

    /** Audio or video call; the server calls them "audio" and "video". */
    public enum ConferenceType {
        CONFERENCE_TYPE_AUDIO("audio"),
        /** Never given to a call; it holds ordinal 1, as CallFeedbackActivity reads video as ordinal 2. */
        CONFERENCE_TYPE_NONE("none"),
        CONFERENCE_TYPE_VIDEO("video");

        private final String value;

        ConferenceType(String value) {
            this.value = value;
        }

        /** "video" gives a video call; anything else an audio call. */
        public static ConferenceType getType(String value) {
            return CONFERENCE_TYPE_VIDEO.value.equals(value) ? CONFERENCE_TYPE_VIDEO : CONFERENCE_TYPE_AUDIO;
        }

        public static String getStringValue(ConferenceType type) {
            return type == null ? CONFERENCE_TYPE_AUDIO.value : type.value;
        }
    }

    public enum CallDirectionType {
        INCOMING,
        OUTGOING,
        MISSED
    }

    public enum CallMediaType {
        AUDIO,
        VIDEO
    }

    /** How a call ended, with the call_status string of the call message. */
    public enum ConferenceStatus {
        ACCEPTED("accepted"),
        DENIED("declined"),
        MISSED("missed");

        /** Session close reasons: the call was talked and hung up, or the callee rejected it. */
        public static final int REASON_HANG_UP = 0;
        public static final int REASON_REJECTED = 3;

        private final String messageCallStatus;

        ConferenceStatus(String messageCallStatus) {
            this.messageCallStatus = messageCallStatus;
        }

        public String getMessageCallStatus() {
            return messageCallStatus;
        }

        /** A hang-up after talking is ACCEPTED, a rejection DENIED, any other close MISSED. */
        public static ConferenceStatus getFromReason(int reason) {
            if (reason == REASON_HANG_UP) {
                return ACCEPTED;
            }
            return reason == REASON_REJECTED ? DENIED : MISSED;
        }
    }
}
