// Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks): no link service here; a link resolves to itself.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    /** A link with an http(s) scheme resolves to itself; anything else resolves to no link. */
    public Task<PendingDynamicLinkData> getDynamicLink(Uri link) {
        String scheme = link == null ? null : link.getScheme();
        boolean web = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        return Task.forResult(web ? new PendingDynamicLinkData(link) : null);
    }
}
