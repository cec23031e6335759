/*
 * Exercises MainActivity after a start with permissions granted. It covers the main switch saving
 * on_off and starting or stopping StartAnswer and TimerWorker, the worker restarting a silent
 * service, the home widget, page changes by tab, swipe and start intent, the ways of leaving, and
 * an ad view that fails quietly. After each test, the timer delay is restored and WorkManager is
 * reset so queued work does not carry over.
 */
package mag.com.tel.autoanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import mag.com.tel.autoanswer.alarm.TimerWorker;
import mag.com.tel.autoanswer.ui.About;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(ProviderInstallingTestRunner.class)
public class MainScreenTest {

    @After
    public void reset() throws Exception {
        // Restores the default of 300 seconds, which the worker test lowers to 60.
        MainActivity.timerDelay = 300;
        WorkManagerReset.reset();
    }

    private static MainActivity start() {
        Launcher.grantStartPermissions();
        return Launcher.start().get();
    }

    /**
     * Drains the stopped-service queue and returns the last class stopped, or null; the first call
     * discards stops made during the start.
     */
    private static String stoppedService(MainActivity main) {
        String last = null;
        for (Intent i; (i = shadowOf(main.getApplication()).getNextStoppedService()) != null; ) {
            last = i.getComponent().getClassName();
        }
        return last;
    }

    @Test
    public void switchSavesStateAndDrivesWorkerAndService() throws Exception {
        MainActivity main = start();
        ShadowApplication app = shadowOf(main.getApplication());
        stoppedService(main);
        ((SwitchCompat) main.findViewById(R.id.switch_main)).performClick();
        // Clicking the switch off saves on_off as false, leaves no TimerWorker queued and stops
        // StartAnswer.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("on_off", true));
        assertEquals(Collections.emptyList(), Launcher.timerDelays());
        assertEquals(StartAnswer.class.getName(), stoppedService(main));

        app.clearStartedServices();
        // A second start reads the saved off state, so the switch shows OFF, is unchecked and
        // starts no service.
        main = start();
        SwitchCompat sw = main.findViewById(R.id.switch_main);
        assertEquals("OFF", sw.getText().toString());
        assertFalse(sw.isChecked());
        assertNull(app.getNextStartedService());
        sw.performClick();
        assertEquals("ON", sw.getText().toString());
        assertEquals(Collections.singletonList(300_000L), Launcher.timerDelays());
        assertEquals(StartAnswer.class.getName(), app.getNextStartedService().getComponent().getClassName());
        // Starting the service directly checks that its foreground notification text is the
        // service_on string.
        StartAnswer service = Robolectric.buildService(StartAnswer.class).create().startCommand(0, 1).get();
        assertEquals(main.getString(R.string.service_on), shadowOf(service).getLastForegroundNotification()
                .extras.getString("android.text"));
    }

    /**
     * Runs one TimerWorker pass on this thread with hand-built parameters, then lets one second of
     * main-looper time pass for local broadcasts and anything the worker posted.
     */
    private static void runWorker() {
        WorkManagerImpl wm = WorkManagerImpl.getInstance();
        new TimerWorker(wm.getApplicationContext(), new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.emptyList(), null, 0, wm.getConfiguration().getExecutor(), wm.getWorkTaskExecutor(),
                null, null, null)).doWork();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void workerRestartsTheServiceOnlyWithoutPong() throws Exception {
        MainActivity main = start();
        ShadowApplication app = shadowOf(main.getApplication());
        ServiceController<StartAnswer> service = Robolectric.buildService(StartAnswer.class).create();
        // With a live service, the worker gets a pong, starts nothing and still queues its next
        // run with the new 60-second delay. After destroy there is no pong, so it restarts
        // StartAnswer.
        MainActivity.timerDelay = 60;
        app.clearStartedServices();
        runWorker();
        assertNull(app.getNextStartedService());
        assertEquals(Collections.singletonList(60_000L), Launcher.timerDelays());

        service.destroy();
        runWorker();
        assertEquals(StartAnswer.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertEquals(Collections.singletonList(60_000L), Launcher.timerDelays());

        // A pong sent outside a worker run leaves pongReceived false, so the flag reflects only
        // pongs that arrive while doWork waits.
        TimerWorker.pongReceived = false;
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(StartAnswer.ACTION_PONG));
        Launcher.idle();
        assertFalse(TimerWorker.pongReceived);
    }

    private static String widgetText(ShadowAppWidgetManager widgets, int id, int view) {
        return ((TextView) widgets.getViewFor(id).findViewById(view)).getText().toString();
    }

    @Test
    public void widgetShowsAndFollowsBothSwitches() {
        MainActivity main = start();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(main));
        // Creating the widget calls onUpdate, so it already shows the defaults ON and OFF.
        int id = widgets.createWidget(InfoWidget.class, R.layout.widget_info);
        assertEquals("ON", widgetText(widgets, id, R.id.widget_on_off));
        assertEquals("OFF", widgetText(widgets, id, R.id.widget_headset));

        main.findViewById(R.id.switch_main).performClick();
        assertEquals("OFF", widgetText(widgets, id, R.id.widget_on_off));
        // The headset switch is on the settings page, which is reached through the second tab.
        main.findViewById(R.id.LayPanel3).performClick();
        main.findViewById(R.id.switch_headset).performClick();
        assertEquals("ON", widgetText(widgets, id, R.id.widget_headset));
    }

    /**
     * Checks the fragment in the container and that, of the three panel text views, only the given
     * one is visible.
     */
    private static void assertPage(MainActivity main, Class<? extends Fragment> page, int line) {
        Launcher.idle();
        assertEquals(page, main.getFragmentManager().findFragmentById(R.id.container).getClass());
        for (int id : new int[] {R.id.textPanel1, R.id.textPanel3, R.id.textPanel5}) {
            assertEquals(id == line, main.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void tabsShowTheirPages() {
        MainActivity main = start();
        main.findViewById(R.id.LayPanel3).performClick();
        assertPage(main, SettingsFragment.class, R.id.textPanel3);
        main.findViewById(R.id.LayPanel5).performClick();
        assertPage(main, About.class, R.id.textPanel5);
        main.findViewById(R.id.LayPanel1).performClick();
        assertPage(main, CallListFragment.class, R.id.textPanel1);
    }

    /**
     * Sends a down and an up event 100 ms apart, from (400,500) to (400+dx,510); a positive dx
     * swipes right and a negative dx swipes left.
     */
    private static void swipe(MainActivity main, float dx) {
        long t = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 500, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 400 + dx, 510, 0));
    }

    @Test
    public void swipesTurnPagesAndWrap() {
        MainActivity main = start();
        swipe(main, 300);
        assertPage(main, CallListFragment.class, R.id.textPanel1);
        swipe(main, -150);
        assertPage(main, CallListFragment.class, R.id.textPanel1);
        swipe(main, -300);
        assertPage(main, SettingsFragment.class, R.id.textPanel3);
        swipe(main, 300);
        assertPage(main, CallListFragment.class, R.id.textPanel1);
        swipe(main, -300);
        swipe(main, -300);
        assertPage(main, About.class, R.id.textPanel5);
        swipe(main, -300);
        assertPage(main, CallListFragment.class, R.id.textPanel1);
    }

    @Test
    public void positionIntentOpensSecondPage() {
        Launcher.grantStartPermissions();
        // The mag.position action with keystart 1 opens page index 1, the settings page, without
        // going through SplashActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent("mag.position").putExtra("keystart", 1)).setup().get();
        assertPage(main, SettingsFragment.class, R.id.textPanel3);
    }

    private static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void leavingByBackCloseAndUp() {
        MainActivity main = start();
        // Close starts the home screen with a MAIN/HOME intent, and the activity stays open
        // afterwards.
        main.findViewById(R.id.imgBarClose).performClick();
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // The first back press only shows the exitapp toast, and the second press finishes the
        // activity.
        back(main);
        assertEquals(main.getString(R.string.exitapp), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());

        main = start();
        Toolbar bar = main.findViewById(R.id.toolbar);
        // The toolbar's navigation button is its ImageButton child, and clicking it finishes the
        // activity.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
        assertTrue(main.isFinishing());
    }

    @Test
    public void adsFailQuietly() {
        MainActivity main = start();
        android.view.ViewGroup ads = main.findViewById(R.id.adView);
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        Launcher.idle();
        assertTrue(main.findViewById(R.id.lvMain).getHeight() > 0);
        for (int tab : new int[] {R.id.LayPanel3, R.id.LayPanel5, R.id.LayPanel1}) {
            main.findViewById(tab).performClick();
            Launcher.idle();
            assertTrue(main.findViewById(R.id.container).getHeight() > 0);
        }
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("ads_time"));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(main.isFinishing());
    }
}
