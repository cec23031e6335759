/*
 * Drives the rule editor activity Edit_blist through the app, then checks both its views and the
 * rules NumberDao has stored. Each test starts MainActivity, opens a list row's options dialog and
 * presses Edit, which builds the editor from the intent the main activity sent. Clicks then toggle
 * flags, drag the delay bar, pick or remove an app, and save or cancel. Packages are registered
 * with the Robolectric package manager so the app picker finds launcher activities.
 * WorkManagerReset runs after every test.
 */
package mag.com.tel.autoanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import java.time.Duration;

import app.calllog.BlockRule;
import app.store.NumberDao;
import mag.com.tel.autoanswer.listbase.Edit_blist;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(ProviderInstallingTestRunner.class)
public class RuleEditorTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Seeds rules before the editor opens and reads back what the editor saved.
     */
    private final NumberDao dao = new NumberDao(app);
    private ActivityController<MainActivity> main;
    /**
     * The editor under test; open and the direct build in one test replace it, so the helpers act
     * on the latest editor.
     */
    private Edit_blist e;

    @Before
    public void start() {
        Launcher.grantStartPermissions();
        main = Launcher.start();
    }

    @After
    public void reset() throws Exception {
        WorkManagerReset.reset();
    }

    /** List row -> options dialog -> Edit, then the installed-app scan 2 s later. */
    private void open(String number) {
        // Pausing and resuming the main activity before the list is read lets it show rules
        // written straight through the dao.
        main.pause().resume();
        Launcher.idle();
        ListView list = main.get().findViewById(R.id.lvMain);
        // Scans for the row with this number; if none matches, the index runs past the adapter and
        // getItem fails, so callers must pass a listed number.
        int i = 0;
        while (!((BlockRule) list.getAdapter().getItem(i)).number.equals(number)) i++;
        list.getAdapter().getView(i, null, list).performClick();
        // The row click shows an options dialog whose positive button opens the editor.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Built from the exact intent the main activity started, so the editor gets the same
        // extras it would on a device.
        e = Robolectric.buildActivity(Edit_blist.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // Advances the main looper by the whole 2000 ms so the delayed app scan has run before any
        // assertion reads the app label or icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    private void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Runs posted work after the click, so its effects are in place before the next check.
        Launcher.idle();
    }

    private void click(int id) {
        e.findViewById(id).performClick();
        Launcher.idle();
    }

    private String text(int id) {
        return ((TextView) e.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CheckBox) e.findViewById(id)).isChecked();
    }

    /** answer, recall, end call, speaker as stored. */
    private String flags(String number) {
        // Reads the rule back from storage, not from the editor's views, so the result shows what
        // the editor actually saved.
        BlockRule r = dao.findByNumber(number);
        // The leading empty string forces string concatenation instead of adding the ints; answer
        // 1, recall 0, end call 0 and speaker 1 give "1001".
        return "" + r.answer + r.recall + r.endCall + r.speaker;
    }

    /**
     * Registers a package with a launcher activity pkg.Main; with an icon of 0 the picker leaves
     * the app out, as pickedAppIsStoredLaunchedAndShownAgain checks.
     */
    private void install(String pkg, String label, int icon) throws Exception {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.versionName = "1";
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.icon = icon;
        p.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(p);
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(c, f);
    }

    /** Drags the delay SeekBar to its middle. */
    private SeekBar drag() {
        SeekBar bar = e.findViewById(R.id.SeekBarDelay);
        // Down, move and up all use the same time and the point at half the width and height, so
        // together they act as a tap at the middle of the track.
        float x = bar.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int a : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, a, x, bar.getHeight() / 2f, 0));
        return bar;
    }

    /** The picker's row of that label, or null. */
    private View row(String label) {
        // Reads the latest dialog, so this only works right after the app picker has been opened.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Builds each row fresh from the adapter instead of reading laid-out children, so rows
            // are found even if the list was never measured.
            View v = list.getAdapter().getView(i, null, list);
            if (((TextView) v.findViewById(R.id.label)).getText().toString().equals(label)) return v;
        }
        return null;
    }

    private void pick(String label) {
        click(R.id.button_get_app);
        // row returns null for an unknown label, so a missing app fails here with a
        // NullPointerException.
        row(label).performClick();
        Launcher.idle();
    }

    private void storeApp(String number, String pkg) {
        BlockRule r = dao.findByNumber(number);
        // Writes the package straight to storage, bypassing the editor, to set up a rule that
        // already has an app.
        r.appStart = pkg;
        dao.updateByNumber(r, number);
    }

    @Test
    public void opensTheStoredRuleAndItsApp() throws Exception {
        install("com.example.dial", "Dialer", R.drawable.ic_app);
        BlockRule r = new BlockRule();
        r.number = "5550100";
        r.name = "Bob";
        // All four flags are 1 in storage, yet the assertions below expect only answer and speaker
        // to be ticked.
        r.answer = r.recall = r.endCall = r.speaker = 1;
        r.delayInCall = 7;
        r.appStart = "com.example.dial";
        dao.insert(r);
        open("5550100");
        // Joins number, name, delay seconds and the label resolved from the installed package into
        // one string.
        assertEquals("5550100 Bob 7 Dialer", text(R.id.tvNumber) + " " + text(R.id.tvname) + " "
                + text(R.id.textViewSec) + " " + text(R.id.nameApp));
        assertEquals(7, ((SeekBar) e.findViewById(R.id.SeekBarDelay)).getProgress());
        assertTrue(checked(R.id.check_answer) && checked(R.id.checkBoxSpeaker));
        assertFalse(checked(R.id.recall) || checked(R.id.end_call));
        assertNotNull(((ImageView) e.findViewById(R.id.iconApp)).getDrawable());
    }

    @Test
    public void boxesToggleOneActionAndSaveEachClick() {
        // A rule from the bundled set present after first start; each click below saves at once.
        open("000000001");
        click(R.id.check_answer);
        assertEquals("1000", flags("000000001"));
        assertTrue(e.findViewById(R.id.checkBoxSpeaker).isEnabled());
        click(R.id.checkBoxSpeaker);
        assertEquals("1001", flags("000000001"));
        // Answer, recall and end call act as one choice: ticking recall clears answer (1001
        // becomes 0101), and end call then clears recall (0011), while speaker keeps its value.
        click(R.id.recall);
        assertEquals("0101", flags("000000001"));
        click(R.id.end_call);
        assertEquals("0011", flags("000000001"));
        click(R.id.check_answer);
        assertEquals("1001", flags("000000001"));
        // Unticking answer leaves none of the three chosen; the speaker box becomes disabled even
        // though its stored flag stays 1, as "0001" shows.
        click(R.id.check_answer);
        assertEquals("0001", flags("000000001"));
        assertFalse(checked(R.id.check_answer) || checked(R.id.recall) || checked(R.id.end_call));
        assertFalse(e.findViewById(R.id.checkBoxSpeaker).isEnabled());
    }

    @Test
    public void draggedDelayIsShownAndStoredBySave() {
        open("000000003");
        SeekBar bar = drag();
        assertTrue(bar.getProgress() > 0);
        // The seconds label follows the bar's progress before anything is saved.
        assertEquals(String.valueOf(bar.getProgress()), text(R.id.textViewSec));
        // Only save writes the delay; cancelClosesWithoutStoringTheDraggedDelay checks that cancel
        // leaves it at 0.
        click(R.id.save);
        assertEquals(bar.getProgress(), dao.findByNumber("000000003").delayInCall);
        assertTrue(e.isFinishing());
    }

    @Test
    public void pickedAppIsStoredLaunchedAndShownAgain() throws Exception {
        install("com.example.dial", "Dialer", R.drawable.ic_app);
        install("com.example.bare", "Bare", 0);
        open("000000001");
        pick("Dialer");
        // The icon-less package is missing from the picker.
        assertNull(row("Bare"));
        assertEquals("Dialer", text(R.id.nameApp));
        assertNotNull(((ImageView) e.findViewById(R.id.iconApp)).getDrawable());
        // The test button starts the chosen package's launcher component registered by install.
        click(R.id.button_test_app);
        assertEquals(new ComponentName("com.example.dial", "com.example.dial.Main"),
                shadowOf(e).getNextStartedActivity().getComponent());
        click(R.id.save);
        assertEquals("com.example.dial", dao.findByNumber("000000001").appStart);
        // Reopening builds a new editor from storage, so the label now comes from the saved
        // package name.
        open("000000001");
        assertEquals("Dialer", text(R.id.nameApp));
        open("000000002");
        click(R.id.check_answer);
        // A rule that never had an app stores an empty string, not null, after a check-box save.
        assertEquals("", dao.findByNumber("000000002").appStart);
    }

    @Test
    public void clickBeforeTheScanKeepsTheAppRemoveAndOkClearItAndTestWithoutAppStartsNothing() throws Exception {
        install("com.example.dial", "Dialer", R.drawable.ic_app);
        storeApp("000000002", "com.example.dial");
        // Built without open's 2000 ms idle, so the click saves before the app scan has run; the
        // stored package must survive that early save.
        e = Robolectric.buildActivity(Edit_blist.class, new Intent().putExtra("number", "000000002")).setup().get();
        click(R.id.check_answer);
        assertEquals("com.example.dial", dao.findByNumber("000000002").appStart);
        open("000000002");
        click(R.id.image_app_remove);
        // Joining label and stored value checks that both are empty in one assertion.
        assertEquals("", text(R.id.nameApp) + dao.findByNumber("000000002").appStart);
        assertNull(((ImageView) e.findViewById(R.id.iconApp)).getDrawable());
        click(R.id.button_test_app);
        // With no app chosen, the test button starts nothing.
        assertNull(shadowOf(e).getNextStartedActivity());
        pick("Dialer");
        click(R.id.check_answer);
        assertEquals("com.example.dial", dao.findByNumber("000000002").appStart);
        click(R.id.button_get_app);
        // Opening the picker and pressing its positive button without choosing a row clears the
        // app, which the next save stores as empty.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        click(R.id.check_answer);
        assertEquals("", text(R.id.nameApp) + dao.findByNumber("000000002").appStart);
    }

    @Test
    public void wholeClassSaveLeavesOnlyTheSavedRuleActive() {
        // Sets flags on the two other bundled rules first, to show that saving this one resets
        // them.
        BlockRule r = dao.findByNumber("000000001");
        r.answer = 1;
        dao.updateByNumber(r, "000000001");
        r = dao.findByNumber("000000003");
        r.endCall = 1;
        dao.updateByNumber(r, "000000003");
        open("000000002");
        // This bundled rule shows a string resource instead of its number.
        assertEquals(app.getString(R.string.st6), text(R.id.tvNumber));
        click(R.id.recall);
        click(R.id.save);
        // Only the edited rule keeps a flag: recall gives 0100 while rules 000000001 and 000000003
        // drop to 0000.
        assertEquals("0000 0100 0000", flags("000000001") + " " + flags("000000002") + " " + flags("000000003"));
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
        // allContact is the only one of the three keys left true once rule 000000002 is saved
        // active.
        assertEquals("false true false", p.getBoolean("allNum", true) + " " + p.getBoolean("allContact", false)
                + " " + p.getBoolean("allNotContact", true));
        assertTrue(e.isFinishing());
    }

    @Test
    public void cancelClosesWithoutStoringTheDraggedDelay() {
        open("000000002");
        assertTrue(drag().getProgress() > 0);
        click(R.id.cancel);
        assertTrue(e.isFinishing());
        // The bundled rule's delay is still 0 because cancel wrote nothing.
        assertEquals(0, dao.findByNumber("000000002").delayInCall);
    }
}
