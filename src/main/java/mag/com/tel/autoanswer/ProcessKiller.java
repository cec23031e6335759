/*
 * Kills the app's ":Mag" process on a background thread after a delay. The static ready flag
 * allows only one pending kill at a time, and PhoneStateBroadcastReceiver can set it false to
 * suppress new kills.
 */
package mag.com.tel.autoanswer;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ProcessKiller {
    public ProcessKiller(Context context, int delayMsec) {
        // Ignores the request unless ready; clearing it blocks further kills until the task's
        // sleep ends.
        if (!ready) return;
        ready = false;
        new Thread(new ProcessKillTask(context, delayMsec)).start();
    }

    public static boolean killPending;
    public static volatile boolean ready  =true;

    public class ProcessKillTask implements Runnable {
        Context context;
        int delayMsec;

        public ProcessKillTask(Context context, int delayMsec) {
            this.context = context;
            this.delayMsec = delayMsec;
            killPending = false;
        }

        @Override
        public void run() {
            try {
                // ready becomes true after the sleep whether or not it was interrupted, before the
                // process scan.
                Thread.sleep(delayMsec);
                ready = true;
            } catch (InterruptedException e) {
                ready = true;
            }
            try{
                ActivityManager actvityManager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
                List<ActivityManager.RunningAppProcessInfo> procInfos = actvityManager.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfos) {
                    // Only the process whose name matches exactly is killed.
                    if (runningAppProcessInfo.processName.equals ("mag.com.tel.autoanswer:Mag")) {
                        android.os.Process.killProcess(runningAppProcessInfo.pid);
                    }
                }
                ready = true;
            } catch (Exception ex) {
                ready = true;
            }
            System.gc();
        }
    }
}
