/*
 * Stand-in (stubs/): no ad service is rebuilt here. See README.
 */
package a2;

import q1.m_2;

/** Interstitial load callback: b(ad) loaded, a(error) failed. */
public abstract class b_2 {
    public void b(a_2 ad) {
    }

    public void a(m_2 error) {
    }
}
