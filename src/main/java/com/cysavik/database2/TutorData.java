/*
 * Carries a list of tutor messages and an action string, filled by Gson from the JSON keys data
 * and action, and Serializable so it can be passed whole. replaceUserName forwards to each message
 * and needs the list to be non-null.
 */
package com.cysavik.database2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class TutorData implements Serializable {

    @SerializedName("data")
    protected List<TutorMessage> mTutorMessages;
    @SerializedName("action")
    protected String action;

    public TutorData(List<TutorMessage> tutorMessages, String action) {
        mTutorMessages = tutorMessages;
        this.action = action;
    }

    public TutorData() {

    }

    public List<TutorMessage> getTutorMessages() {
        return mTutorMessages;
    }

    public void setTutorMessages(List<TutorMessage> tutorMessages) {
        mTutorMessages = tutorMessages;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Substitutes the current user's name into the text of every message in order.
     */
    public void replaceUserName() {
        for (TutorMessage tutorMessage : mTutorMessages) {
            tutorMessage.replaceUserName();
        }
    }
}
