/*
 * Stand-in (stubs/): no ad service is rebuilt here. See README.
 */
package com.google.android.gms.ads;

/** Ad request. */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
