/*
 * Fetches a count for one jid from the server in the background and delivers it as a CountResult
 * to a ResultListener that is held weakly.
 */
package com.cysavik.asynctask;

import com.google.gson.JsonObject;
import com.cysavik.app.CysavikApp;
import com.cysavik.api.ApiService;
import com.cysavik.util.CysavikAsyncTask;
import com.cysavik.util.contacts.ResultListener;

import java.lang.ref.WeakReference;

public final class UnreadCountTask extends CysavikAsyncTask {

    private String jid;
    private WeakReference<ResultListener> listenerRef;

    public static final class CountResult {
        public boolean success;
        public int count;
        public String chatId;

        public CountResult(boolean success, int count, String chatId) {
            this.success = success;
            this.count = count;
            this.chatId = chatId;
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // This cast needs the executed parameters to be an actual String[]; their first element is
        // sent along with the jid.
        return fetchCount((String[]) params);
    }

    @Override
    protected final void onPostExecute(Object res) {
        CountResult result = (CountResult) res;
        if (listenerRef != null) {
            ResultListener listener = listenerRef.get();
            if (listener != null) {
                // onSuccess is also called for failed requests, so listeners must check
                // CountResult.success.
                listener.onSuccess(result);
            }
        }
    }

    public UnreadCountTask(String jid, ResultListener listener) {
        this.jid = jid;
        this.listenerRef = new WeakReference<>(listener);
    }

    private CountResult fetchCount(String... params) {
        CountResult result = null;
        try {
            ApiService api = ApiService.getInstance();
            JsonObject response = api.loginWithSocial(jid, params[0]);
            // A null response, or one without count, yields 0 with success still true. Any
            // exception yields success false and count 0, so the result is never null.
            int count = response != null && response.has("count") ? response.get("count").getAsInt() : 0;
            result = new CountResult(true, count, jid);
        } catch (Exception e) {
            result = new CountResult(false, 0, jid);
            CysavikApp.reportNonFatal(e);
        }
        return result;
    }

}
