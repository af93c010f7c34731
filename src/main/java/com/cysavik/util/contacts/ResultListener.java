/*
 * Callback interface that delivers an UnreadCountTask.CountResult to onSuccess.
 */
package com.cysavik.util.contacts;

import com.cysavik.asynctask.UnreadCountTask;

public interface ResultListener {
    void onSuccess(UnreadCountTask.CountResult counts);
}
