/*
 * Acts as a periodic watchdog for the StartAnswer service, run by WorkManager. Each run sends a
 * ping by local broadcast and, one second later on the main thread, checks the static pongReceived
 * flag that the pong receiver sets; if no pong came, the service is stopped and started again.
 * doWork then cancels all queued work and enqueues a fresh one-time copy of this worker, delayed
 * by MainActivity.timerDelay seconds, so the runs form a self-rescheduling chain. doWork returns
 * success at once, before the one-second check has run.
 */
package mag.com.tel.autoanswer.alarm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import mag.com.tel.autoanswer.MainActivity;
import mag.com.tel.autoanswer.StartAnswer;

public class TimerWorker extends Worker {

    /**
     * Static, so it is shared by every instance; it is overwritten by each constructor and by
     * doWork, and the delayed check passes it to startAnswerService.
     */
    public static Context appContext;
    /**
     * Static flag shared between the receiver and the delayed check. It is cleared just before
     * each ping and set true when an ACTION_PONG arrives.
     */
    public static boolean pongReceived = false;
    /**
     * Filled by loadBattTime from preferences; 0 when the key has never been stored.
     */
    int battTimeUp = 0;

    /**
     * Sets the flag true for ACTION_PONG and false for any other action. It is registered only
     * with an ACTION_PONG filter.
     */
    protected BroadcastReceiver pongReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(StartAnswer.ACTION_PONG)) {
                Log.e("TimerWorker", "ACTION_PONG");
                pongReceived = true;
            }
            else {
                pongReceived = false;
            }
        }
    };

    private void loadBattTime(Context context) {
        SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(context);

        battTimeUp = appSettings.getInt("batt_time_up", 0);

    }

    /**
     * Stops the service first, so the start always begins a new instance. On API 26 and later it
     * uses startForegroundService with an explicit component built from the app package and the
     * StartAnswer class name; below that it uses startService. Exceptions are only printed, so a
     * failed start does not fail the worker.
     */
    public void startAnswerService(Context context) {
        stopAnswerService(getApplicationContext());
        try {
            Intent myIntent;
            myIntent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(myIntent.setComponent(new ComponentName(getApplicationContext().getPackageName(),
                        StartAnswer.class.getName())));
            }
            else {
                getApplicationContext().startService(new Intent(getApplicationContext(), StartAnswer.class));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stop errors are printed and swallowed, so startAnswerService always goes on to the start
     * step.
     */
    public void stopAnswerService(Context context) {

        try {
            context.stopService(new Intent(context, StartAnswer.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public TimerWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.appContext = context;
    }
    @NonNull
    @Override
    public Result doWork() {

        appContext = getApplicationContext();
        loadBattTime(appContext);
        Log.e("TimerWorker", "doWork()");

        // Ping the answer service; if no pong arrives within a second, restart it
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
        // The receiver is registered before the ping is sent, so a reply cannot arrive while
        // nobody is listening.
        lbm.registerReceiver(pongReceiver, new IntentFilter(StartAnswer.ACTION_PONG));
        Intent intent = new Intent(StartAnswer.ACTION_PING);
        // Reset before sending, so a true left over from an earlier run cannot suppress a restart.
        pongReceived = false;
        lbm.sendBroadcast(intent);

        Looper looper = Looper.getMainLooper();
        Handler handler = new Handler(looper);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Runs 1000 ms after doWork has already returned, so the pong has that long to
                // arrive. This run's receiver is then removed.
                lbm.unregisterReceiver(pongReceiver);
                if (!pongReceived) {
                    startAnswerService(appContext);
                }
            }
        };
        handler.postDelayed(runnable, 1000);

        try {
            // Cancels every queued request for the app before enqueuing the next one, so only a
            // single follow-up run is pending.
            WorkManager.getInstance().cancelAllWork();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For example, with timerDelay 60 the next run starts no earlier than 60 seconds after
        // this one is enqueued.
        OneTimeWorkRequest mTimerWorkRequest = new OneTimeWorkRequest.Builder(TimerWorker.class)
                .setInitialDelay(MainActivity.timerDelay, TimeUnit.SECONDS).build();
        WorkManager.getInstance().enqueue(mTimerWorkRequest);
        return Result.success();

    }
    @Override
    public void onStopped() {
        super.onStopped();
    }

}
