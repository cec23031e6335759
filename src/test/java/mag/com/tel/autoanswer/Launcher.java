/*
 * Test helper for the activity tests. It grants what MainActivity checks at start, builds
 * SplashActivity to capture the intent it launches, builds MainActivity from that intent and
 * drains the main looper. timerDelays reads the queued TimerWorker requests from WorkManager's
 * database.
 */
package mag.com.tel.autoanswer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpecDao;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import mag.com.tel.autoanswer.alarm.TimerWorker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/** Starts the app as the launcher does: SplashActivity, then the activity it starts. */
final class Launcher {
    private Launcher() {
    }

    /** What MainActivity.hasRequiredPermissions asks for: phone state, notifications, listener, overlay. */
    static void grantStartPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);
        // Notification-listener access is a secure setting naming this package's NLService
        // component, and overlay permission is a Robolectric switch.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NLService.class.getName());
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The intent SplashActivity starts. */
    static Intent splash() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    static ActivityController<MainActivity> start() {
        // MainActivity is built from the splash's own intent, so any action and extras it sets
        // arrive as in a real start.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, splash()).setup();
        idle();
        return main;
    }

    /** Initial delays in ms of the TimerWorker requests enqueued (Room refuses the main thread). */
    static List<Long> timerDelays() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance().getWorkInfosByTag(TimerWorker.class.getName()).get();
        WorkSpecDao dao = WorkManagerImpl.getInstance().getWorkDatabase().workSpecDao();
        List<Long> delays = new ArrayList<>();
        for (WorkInfo info : infos) {
            // Cancelled requests are skipped, so turning the switch off shows as an empty list.
            if (info.getState() == WorkInfo.State.CANCELLED) continue;
            // Room rejects queries on the main thread, so each spec is read on a new single-thread
            // executor and the test waits for the result.
            delays.add(Executors.newSingleThreadExecutor()
                    .submit(() -> dao.getWorkSpec(info.getId().toString()).initialDelay).get());
        }
        return delays;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
