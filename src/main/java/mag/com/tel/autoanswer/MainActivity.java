/*
 * The main screen of an auto-answer app. It holds three fragment pages (call list, settings,
 * about), chosen by tapping header panels or by horizontal swipes, and the static pageIndex is
 * shared by dispatchTouchEvent, onClick, swipeNext, swipePrevious and showPanel. onStart first
 * checks the required permissions and opens the permission screen when any is missing. Otherwise
 * it syncs the on/off switch with the "on_off" preference, schedules a one-shot TimerWorker and
 * starts or stops the StartAnswer service to match. onStart also rebuilds a banner ad each time,
 * while onCreate loads an interstitial that is throttled through the "ads_time" preference. The
 * static exiting flag, set by the close button or a double back press, decides whether onStop
 * destroys the banner.
 */
package mag.com.tel.autoanswer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import androidx.core.content.ContextCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.store.NumberDatabaseUpdater;

import java.util.concurrent.TimeUnit;

import mag.com.tel.autoanswer.alarm.TimerWorker;
import mag.com.tel.autoanswer.ui.About;
import mag.com.tel.autoanswer.ui.Frg_permission;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Current page, shared across instances. onCreate sets it from the "keystart" extra of a
     * "mag.position" intent, and swipes and panel taps change it. swipeNext turns any value above
     * 2, or below 0, into 0.
     */
    public static int pageIndex = 0;
    /**
     * Saved theme choice. onCreate maps 0 to 3 onto styles, and any other value leaves the
     * manifest theme in place.
     */
    public static int themeIndex = 1;
    /**
     * One-shot start value: onCreate copies it from the "keystart" preference and then writes 0
     * back, so a later launch reads 0 unless something stores it again.
     */
    public static int keyStart = 0;
    public static LinearLayout firstPanel;
    public static boolean isActive = false;
    /**
     * Read and set only by the permission screen (Frg_permission): whether it ends the app for a
     * restart when it closes, and whether the user closed it.
     */
    public static boolean restartAfterPermissions = false, permissionsClosed = false;
    /**
     * Delay in seconds handed to scheduleTimer; 300 means the TimerWorker runs about five minutes
     * after the service is switched on.
     */
    public static long timerDelay = 300;
    /**
     * Set by the close button and by a double back press, cleared in every onStart, and read by
     * onStop to decide whether the banner is destroyed.
     */
    private static boolean exiting = false;
    private static boolean loaded = false;
    /**
     * Text that onPrepareDialog shows for dialog id 0 after trimming it, with three fixed codes
     * swapped for string resources.
     */
    public String message = "";
    public Context context;
    boolean created = true;
    private FrameLayout adContainer;
    private AdView bannerAd;
    /**
     * Touch-down coordinates kept by dispatchTouchEvent and compared with the touch-up point to
     * detect a swipe.
     */
    private float touchStartX, touchStartY;
    /**
     * Four slots, but only indices 0 to 2 are ever filled. Slots stay null after a recreation
     * until swipeNext builds them.
     */
    private final pager.Page[] pages = new pager.Page[4];
    /**
     * Holds the interstitial once loading succeeds and goes back to null when loading fails.
     */
    private InterstitialAd interstitialAd = null;

    /**
     * Time of the back press that showed the exit toast. Starting at 0 makes the first press
     * always show the toast, because now minus 0 exceeds 2000.
     */
    private long lastBackPress = 0;


    /**
     * Cancels all WorkManager work for the app before enqueueing, so repeated calls (every onStart
     * and every switch-on) leave a single pending TimerWorker that fires sec seconds from the
     * latest call.
     */
    private void scheduleTimer(long sec) {
        // Cancel any existing
        WorkManager.getInstance().cancelAllWork();

        try {
            // Use the WorkManager builder:
            OneTimeWorkRequest w =
                    new OneTimeWorkRequest.Builder(TimerWorker.class)
                            .setInitialDelay(sec, TimeUnit.SECONDS)
                            .build();

            WorkManager.getInstance().enqueue(w);

        } catch (Exception e) {
            // Failures are only logged. The cancelAllWork call before the try has already run by then,
            // whatever happens here.
            e.printStackTrace();
        }
    }


    private SwitchCompat mainSwitch = null;

    /**
     * Converts the banner container width from pixels to dp for an adaptive anchored banner.
     * Before layout the container width is 0, so the screen width is used instead. Example: 1080
     * px at density 2.75 gives 392.7, truncated to 392 dp.
     */
    private AdSize computeAdSize() {
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics m = new DisplayMetrics();
        display.getMetrics(m);

        float scale = m.density;
        float width = this.adContainer.getWidth();

        if (width == 0.0F) {
            width = (float) m.widthPixels;
        }

        int adWidth = (int) (width / scale);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Reads the "on_off" preference and treats the service as on when nothing has been saved yet.
     */
    private boolean isServiceOn(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        return (SP.getBoolean("on_off", true));
    }

    /**
     * Stores the switch state under "on_off". apply writes in the background, so onStart and the
     * widgets read the value from the in-memory preferences.
     */
    protected void saveServiceState(Context context, boolean enabled) {
        SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(context).edit();
        spe.putBoolean("on_off", enabled);
        spe.apply();
    }

    private void readStartupPrefs() {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        SP.getBoolean("twsststart", true);
        SP.getBoolean("bboost", false);
    }

    /**
     * Returns 0, which is the default AppTheme, when no theme has been saved.
     */
    private int getSavedTheme() {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        return SP.getInt("mytheme", 0);
    }

    /**
     * Needs setSupportActionBar to have run first, otherwise getSupportActionBar returns null;
     * onCreate calls it right before this.
     */
    private void setupActionBar() {
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        invalidateOptionsMenu();
    }

    /**
     * Shows the indicator of the selected page and hides the other two, and any index other than 1
     * or 2 looks like page 0. Case 2 returns early because it must keep line3 visible, while every
     * other case falls through to the shared line that hides line3.
     */
    private void showPanel(int pageIndex) {
        View line1 = findViewById(R.id.textPanel1);
        View line2 = findViewById(R.id.textPanel3);
        View line3 = findViewById(R.id.textPanel5);
        switch (pageIndex) {
            case 0:
                line1.setVisibility(View.VISIBLE);
                line2.setVisibility(View.GONE);
                break;

            case 1:
                line1.setVisibility(View.GONE);
                line2.setVisibility(View.VISIBLE);
                break;
            case 2:
                line1.setVisibility(View.GONE);
                line2.setVisibility(View.GONE);
                line3.setVisibility(View.VISIBLE);
                return;
            default:
                line1.setVisibility(View.VISIBLE);
                line2.setVisibility(View.GONE);
                break;
        }
        line3.setVisibility(View.GONE);
    }

    /**
     * Returns false as soon as one requirement is missing. READ_PHONE_STATE is always required. On
     * API 23 and above the app's notification listener must also appear in the secure setting and
     * overlay drawing must be allowed. On API 33 and above POST_NOTIFICATIONS must also be
     * granted.
     */
    public boolean hasRequiredPermissions(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        String enabledNotificationListeners = Settings.Secure.getString(contentResolver, "enabled_notification_listeners");
        String listener = new ComponentName(context, NLService.class).flattenToString();

        // check to see if the enabledNotificationListeners String contains our
        // listener component
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (enabledNotificationListeners == null || !enabledNotificationListeners.contains(listener)) {
                    return false;
                }
            }

            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!Settings.canDrawOverlays(context))) {
                return false;
            }

            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) &&
                    (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                return false;
            }

        } else {
            return false;
        }

        return true;
    }

    /**
     * The event always goes to super first, so child views get every touch and the return value
     * only follows from it. A swipe needs more than 200 px of horizontal travel that also exceeds
     * the vertical travel. Example: down at x=600 and up at x=300 gives deltaX=300, which moves to
     * the next page. A rightward swipe on page 0 returns false and changes nothing. A leftward
     * swipe on page 2 makes pageIndex 3, which swipeNext wraps to 0.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        int action = ev.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = ev.getX();
                touchStartY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:

                float Xend = ev.getX();
                float Yend = ev.getY();
                float deltaX = touchStartX - Xend;
                float deltaY = touchStartY - Yend;

                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    if (Math.abs(deltaX) > 200) {
                        if (deltaX > 0) {
                            pageIndex++;
                            swipeNext();
                            return true;
                        } else if (deltaX < 0) {
                            if (pageIndex == 0) {
                                return false;
                            }
                            pageIndex--;
                            swipePrevious();
                            return true;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return true;
                }

                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Clamps negative indices to 0. If the slot is still null after a recreation, it hands over to
     * swipeNext, which builds the fragment. Any exception from the transaction is swallowed, so a
     * failed flip leaves the current fragment on screen.
     */
    public void swipePrevious() {
        if (pageIndex <= 0) {
            pageIndex = 0;
        }
        if (pages[pageIndex] == null) {
            swipeNext();
            return;
        }
        showPanel(pageIndex);

        try {
            android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.animator.card_flip_right_enter, R.animator.card_flip_right_exit);
            ft.replace(R.id.container, pages[pageIndex].fragment);
            ft.addToBackStack("Swip");
            ft.commit();
            getFragmentManager().executePendingTransactions();
        } catch (Exception ignore) {
        }
    }

    /**
     * Brings pageIndex into 0 to 2, builds the fragment for an empty slot, and updates the
     * indicators before starting the flip animation. executePendingTransactions runs the commit at
     * once, so the fragment is attached before the next touch or click is handled.
     */
    public void swipeNext() {
        if (pageIndex <= 0) {
            pageIndex = 0;
        }
        if (pageIndex > 2) {
            pageIndex = 0;
        }
        if (pages[pageIndex] == null) {
            switch (pageIndex) {
                case 0:
                    pages[0] = new pager.Page(0, new CallListFragment());
                    break;
                case 1:
                    pages[1] = new pager.Page(1, new SettingsFragment());
                    break;
                case 2:
                    pages[2] = new pager.Page(2, new About());
                    break;
            }
        }
        showPanel(pageIndex);
        android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.animator.card_flip_right_enter, R.animator.card_flip_right_exit);
        // Skips the replace when that fragment is already showing, but the transaction is still
        // committed and a "Swip" back-stack entry is added either way.
        if (!pages[pageIndex].fragment.isVisible()) {
            ft.replace(R.id.container, pages[pageIndex].fragment);
        }
        ft.addToBackStack("Swip");
        ft.commit();
        getFragmentManager().executePendingTransactions();
    }

    /**
     * Each header panel sets its page and routes through swipeNext. The close button marks the app
     * as exiting, destroys the banner and opens the home screen without finishing the activity.
     * onStop then tries to destroy the banner again, and any exception there is caught.
     */
    @Override
    public void onClick(View arg0) {
        if (arg0.getId() == R.id.LayPanel1) {
            pageIndex = 0;
            swipeNext();
        }
        if (arg0.getId() == R.id.LayPanel3) {
            pageIndex = 1;
            swipeNext();
        }
        if (arg0.getId() == R.id.LayPanel5) {
            pageIndex = 2;
            swipeNext();
        }
        if (arg0.getId() == R.id.imgBarClose) {
            exiting = true;
            try {
                bannerAd.destroy();
            } catch (Exception ignore) {

            }

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        created = true;

        // Only an intent with the "mag.position" action can choose the start page. Any other
        // action, or none, opens page 0.
        Intent intent = getIntent();
        String action = intent.getAction();
        if (action != null) {
            if (action.equals("mag.position")) {
                pageIndex = intent.getIntExtra("keystart", 0);
            } else {
                pageIndex = 0;
            }
        } else {
            pageIndex = 0;
        }

        // The theme has to be applied before setContentView, otherwise the layout would inflate
        // with the default style.
        themeIndex = getSavedTheme();

        switch (themeIndex) {
            case 0:
                setTheme(R.style.AppTheme);
                break;
            case 1:
                setTheme(R.style.AppThemeLigth);
                break;
            case 2:
                setTheme(R.style.AppThemeGreyi);
                break;
            case 3:
                setTheme(R.style.AppThemeBlue);
                break;
        }

        setContentView(R.layout.activity_main);

        setSupportActionBar(findViewById(R.id.toolbar));
        setupActionBar();
        firstPanel = findViewById(R.id.LayPanel1);

        View thirdPanel = findViewById(R.id.LayPanel3);
        View fifthPanel = findViewById(R.id.LayPanel5);

        firstPanel.setOnClickListener(this);
        thirdPanel.setOnClickListener(this);
        fifthPanel.setOnClickListener(this);

        // Fragments are created here only on a fresh start. After recreation the pages stay null:
        // swipeNext builds them lazily, also for swipePrevious.
        if (savedInstanceState == null) {
            pages[0] = new pager.Page(0, new CallListFragment());

            pages[1] = new pager.Page(1, new SettingsFragment());

            pages[2] = new pager.Page(2, new About());
            // Only the page at pageIndex is added to the container; the other two fragments wait
            // in their slots for swipeNext to replace them in.
            getFragmentManager().beginTransaction()
                    .add(R.id.container, pages[pageIndex].fragment).commit();
            getFragmentManager().executePendingTransactions();
        }
        // Runs on every create, so the indicators match pageIndex even when the fragments were
        // restored by the system.
        showPanel(pageIndex);

        // If reading or resetting the preference throws, keyStart falls back to 0.
        try {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
            keyStart = SP.getInt("keystart", 0);
            SharedPreferences.Editor spe = SP.edit();
            spe.putInt("keystart", 0);
            spe.apply();
        } catch (Exception e) {
            keyStart = 0;
        }
        context = MainActivity.this;
        readStartupPrefs();

        NumberDatabaseUpdater.updateDatabase(getApplicationContext(), "number.db");

        InfoWidget.updateWidgets(this);
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // When an interstitial loads, it is shown only if more than 300000 ms (five minutes) have
        // passed since the time stored in "ads_time". On the very first load the stored time is 0,
        // so it becomes now and the ad is skipped. Example: stored 1,000,000 and now 1,400,000
        // gives 400,000, so the ad shows and 1,400,000 is stored.
        InterstitialAd.load(this, getString(R.string.interstitial_id), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;

                        long ctime = System.currentTimeMillis();
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        long atime = SP.getLong("ads_time", 0);
                        if (atime == 0) {
                            SharedPreferences.Editor edit = SP.edit();
                            atime = System.currentTimeMillis();
                            edit.putLong("ads_time", atime);
                            edit.apply();
                        }
                        long difference = ctime - atime;

                        // show at most once every 5 minutes
                        if (difference > 300000) {
                            SharedPreferences.Editor edit = SP.edit();
                            edit.putLong("ads_time", ctime);
                            edit.apply();
                            interstitialAd.show(MainActivity.this);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        interstitialAd = null;
                    }
                });
    }

    /**
     * Back is always consumed. A press more than 2000 ms after the last toast shows the toast
     * again, and a press within that window exits every activity of the task. Example: a toast at
     * 5000 and a second press at 6500 differ by 1500, so the app exits.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            long timeNow = System.currentTimeMillis();
            if (timeNow - lastBackPress > 2000) {
                Toast.makeText(getApplicationContext(), R.string.exitapp, Toast.LENGTH_SHORT).show();
                lastBackPress = timeNow;
            } else {
                exiting = true;
                finishAffinity();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home item still goes on to super after finishAffinity has been called.
            finishAffinity(); // close all activities when the home button is clicked
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only dialog id 0 is changed. Its message is the trimmed message field, in which three fixed
     * codes become localized strings and any other text appears as it is.
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 0) {
            String perror;

            perror = message.trim();

            if (perror.equals("000000001")) {
                perror = getString(R.string.s5);
            }
            if (perror.equals("000000002")) {
                perror = getString(R.string.st6);
            }
            if (perror.equals("000000003")) {
                perror = getString(R.string.st7);
            }
            ((AlertDialog) dialog).setMessage(perror);
        }

    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Runs on every return to the screen. With a permission missing, the permission screen opens
     * on API 23 and above and the method returns, so the switch, service and ads are left
     * untouched. Below API 23 it only returns.
     */
    @Override
    protected void onStart() {
        super.onStart();

        exiting = false;

        boolean set_permission = hasRequiredPermissions(this);

        if (!set_permission) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                Intent go_permission = new Intent(this, Frg_permission.class);
                this.startActivity(go_permission);
            }
            return;
        }

        // Setting the checked state before the listener is attached keeps this initial sync from
        // saving the state or restarting anything a second time.
        mainSwitch = findViewById(R.id.switch_main);
        boolean is_service_on = isServiceOn(this.getApplicationContext());

        mainSwitch.setChecked(is_service_on);

        // The service is stopped and then started again so that every onStart restarts it. From
        // API 26 on it must be started as a foreground service.
        if (mainSwitch.isChecked()) {

            scheduleTimer(timerDelay);

            mainSwitch.setText("ON");
            stopService(new Intent(getApplicationContext(), StartAnswer.class));
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                startForegroundService(new Intent(this.getApplicationContext(), StartAnswer.class));
            } else {
                startService(new Intent(this.getApplicationContext(), StartAnswer.class));
            }
        } else {
            mainSwitch.setText("OFF");
            // When the switch is off, all work is cancelled and the service is stopped, matching
            // the listener's off branch.
            WorkManager.getInstance().cancelAllWork();
            stopService(new Intent(getApplicationContext(), StartAnswer.class));
        }

        // The listener mirrors the onStart logic for user toggles, and it also saves the state and
        // refreshes the widgets so they match the switch.
        mainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // isChecked is true if the switch is in the On position

                mainSwitch.setText(mainSwitch.isChecked() ? "ON" : "OFF");
                saveServiceState(getApplicationContext(), isChecked);
                InfoWidget.updateWidgets(getApplicationContext());
                if (isChecked) {
                    scheduleTimer(timerDelay);
                    stopService(new Intent(getApplicationContext(), StartAnswer.class));
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                        startForegroundService(new Intent(getApplicationContext(), StartAnswer.class));
                    } else {
                        startService(new Intent(getApplicationContext(), StartAnswer.class));
                    }
                } else {
                    WorkManager.getInstance().cancelAllWork();

                    stopService(new Intent(getApplicationContext(), StartAnswer.class));
                }
            }
        });

        showPanel(pageIndex);

        // Each onStart replaces the banner: the container is emptied and the old AdView destroyed
        // before a new one is added, so only one banner is attached. The layout width is the
        // display width reported by App plus 10 px.
        App app = App.getInstance();
        app.attachActivity(this);
        this.adContainer = findViewById(R.id.adView);
        this.adContainer.removeAllViews();
        if (this.bannerAd != null) {
            this.bannerAd.destroy();
        }
        this.bannerAd = null;

        this.bannerAd = new AdView(this);
        int bannerWidth = app.displayWidth + 10;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                bannerWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The container has not been laid out on the first start, so computeAdSize normally falls
        // back to the screen width here.
        AdSize adSize = this.computeAdSize();
        this.bannerAd.setAdSize(adSize);
        this.bannerAd.setAdUnitId(this.getString(R.string.banner_id));

        this.adContainer = findViewById(R.id.adView);
        this.adContainer.addView(this.bannerAd, params);
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        this.bannerAd.loadAd(adRequest);
        // The listener is attached right after loadAd. Its only visible effect is making the
        // banner visible once an ad has loaded.
        this.bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
                if (MainActivity.this.bannerAd != null) {
                    MainActivity.this.bannerAd.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdOpened() {
            }
        });

        // Clears the App start flag so that it is set only until the first full onStart.
        if (app.startFlag) {

            app.startFlag = false;
        }

        System.gc();

    }

    /**
     * An ordinary stop, such as switching apps, keeps the banner so that onStart can destroy and
     * replace it.
     */
    @Override
    protected void onStop() {

        super.onStop();
        // The banner is destroyed only when leaving through the close button or a double back
        // press, not on an ordinary stop.
        if (exiting) {
            try {
                bannerAd.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

}
