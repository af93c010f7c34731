// Stand-in for Fabric (io.fabric.sdk.android): a kit that Fabric.with starts; crash reporting does not run here.
package io.fabric.sdk.android;

public abstract class Kit {
}
