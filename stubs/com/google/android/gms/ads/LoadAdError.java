/*
 * Stand-in (stubs/): no ad service is rebuilt here. See README.
 */
package com.google.android.gms.ads;

/** Load error. */
public class LoadAdError {
}
