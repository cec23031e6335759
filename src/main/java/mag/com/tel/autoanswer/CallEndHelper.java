/*
 * Ends the current call through the given TelecomManager and returns whether it ended.
 */
package mag.com.tel.autoanswer;

import android.telecom.TelecomManager;

public abstract class CallEndHelper {
    public static boolean endCall(TelecomManager telecomManager) {
        return telecomManager.endCall();
    }
}
