/*
 * Stand-in (stubs/): no ad service is rebuilt here. See README.
 */
package app.ads;

import q1.m_2;

/** Interstitial load callback: b(ad) loaded, a(error) failed. */
public abstract class b_2 {
    public void a(m_2 error) {
    }

    public void b(Object ad) {
    }
}
