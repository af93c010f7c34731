// Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher): the Play-services driver; Play services are absent here.
package com.firebase.jobdispatcher;

import android.content.Context;

public final class GooglePlayDriver implements Driver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }
}
