// Stand-in for ThinDownloadManager DefaultRetryPolicy: how many times a failed download is tried again.
package com.thin.downloadmanager;

public class DefaultRetryPolicy {
    private final int maxNumRetries;

    public DefaultRetryPolicy(int maxNumRetries) {
        this.maxNumRetries = maxNumRetries;
    }

    public int getMaxNumRetries() {
        return maxNumRetries;
    }
}
