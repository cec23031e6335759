/*
 * Stand-in (stubs/): no ad service is rebuilt here. See README.
 */
package q1;

import android.content.Context;

/** Banner size. */
public class g_2 {

    /** Adaptive size for a width in dp. */
    public static g_2 c(Context context, int width) {
        return new g_2();
    }
}
