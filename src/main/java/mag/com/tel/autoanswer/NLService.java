package mag.com.tel.autoanswer;

import android.service.notification.NotificationListenerService;

/**
 * Notification listener whose enabled access lets PhoneStateBroadcastReceiver read the active
 * media sessions (MediaSessionManager.getActiveSessions) to press the headset hook.
 */
public class NLService extends NotificationListenerService {
}
