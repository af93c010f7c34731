// Stand-in for Fabric (io.fabric.sdk.android): remembers that it was started with its kits; sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static volatile Fabric singleton;
    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            synchronized (Fabric.class) {
                if (singleton == null) {
                    singleton = new Fabric(kits);
                }
            }
        }
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }
}
