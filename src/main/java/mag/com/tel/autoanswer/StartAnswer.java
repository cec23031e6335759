/*
 * Keeps a foreground service running whose only work is answering liveness pings. onCreate
 * registers a local receiver that replies to ACTION_PING with ACTION_PONG. onStartCommand posts
 * the foreground notification. onDestroy unregisters the receiver, so a destroyed service sends no
 * pong and a checker waiting for one can tell that it has stopped.
 */
package mag.com.tel.autoanswer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Keep-alive foreground service of the main process. TimerWorker pings it through
 * LocalBroadcastManager, and it answers each ping with a pong, so the worker knows it is running.
 */
public class StartAnswer extends Service {
    public static final String ACTION_PING = "mag.com.tel.autoanswer.PING";
    public static final String ACTION_PONG = "mag.com.tel.autoanswer.PONG";
    private static final String CHANNEL_ID = "start_answer";
    private static final int NOTIFICATION_ID = 1;

    private final BroadcastReceiver pingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The reply goes through the in-process LocalBroadcastManager, so only receivers
            // registered with that manager in this process see the pong.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_PONG));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(pingReceiver, new IntentFilter(ACTION_PING));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from API 26. Creating a channel again with an existing
        // id updates it, so repeated start commands add no second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.custom_answer_call)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_on))
                .build();
        startForeground(NOTIFICATION_ID, notification);
        // With START_STICKY, if the system kills the process it recreates the service and calls
        // onStartCommand again with a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pingReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
