// Stand-in for Play services tasks (com.google.android.gms.tasks): called with the result of a task that succeeded.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
