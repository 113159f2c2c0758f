/*
 * Stand-in for Fabric's Kit (io.fabric.sdk.android), written from the app's call sites; crash reporting
 * is not rebuilt. The type of what Fabric.with starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
