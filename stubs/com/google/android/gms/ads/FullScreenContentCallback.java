/*
 * Stand-in (stubs/): no ad service is rebuilt here. See README.
 */
package com.google.android.gms.ads;

/** Full-screen content callback. */
public abstract class FullScreenContentCallback {
}
