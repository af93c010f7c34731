// Stand-in for Play services base (com.google.android.gms.common.api): a call whose result comes later; here it is known at once and handed to the callback.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;
    private boolean canceled;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        if (!canceled && callback != null) {
            callback.onResult(result);
        }
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
