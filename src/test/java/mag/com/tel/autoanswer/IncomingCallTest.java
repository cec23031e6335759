/*
 * Sends PHONE_STATE broadcasts to the app's receiver under Robolectric and checks which rule it
 * picks and what it then does. The actions checked are pressing the telecom session's headset
 * hook, ending the call through a TelecomManager shadow, dialling back, starting an app and
 * routing audio. setUp resets the receiver's static state, fakes the contacts provider and
 * launches MainActivity with permissions granted. save writes rules, ring and phone send states,
 * and each drains the main looper. Hook presses and call endings are polled in real time with
 * await, while main-looper delays are advanced with later.
 */
package mag.com.tel.autoanswer;

import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import app.calllog.BlockRule;
import app.store.NumberDao;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowTelecomManager;

/** PHONE_STATE broadcasts to the manifest's receiver, with rules made through NumberDao and the list. */
@RunWith(ProviderInstallingTestRunner.class)
@Config(shadows = IncomingCallTest.Telecom.class)
public class IncomingCallTest {
    /**
     * A is the international form of the number saved as a rule. Tests add B to the fake contacts
     * when needed. C is never a contact.
     */
    static final String A = "+15550102000", B = "5550103000", C = "5550104000";
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // These flags are private statics of the receiver, so without this reset one test's call
        // state would carry into the next.
        for (String f : new String[] {"user_answer", "stop_end", "brecal", "trecall", "bend_call"}) {
            Field x = PhoneStateBroadcastReceiver.class.getDeclaredField(f);
            x.setAccessible(true);
            x.set(null, false);
        }
        PhoneStateBroadcastReceiver.blocknumber = null;
        PhoneStateBroadcastReceiver.answer = true;
        PhoneStateBroadcastReceiver.intSpeak = 0;
        // killPending starts true so that one test can see it cleared while another expects it
        // still set.
        ProcessKiller.ready = true;
        ProcessKiller.killPending = true;
        // Counts endCall calls on the shadow, so it must start at zero for await(ended == 1).
        Telecom.ended = 0;
        Contacts.numbers.clear();
        // Registers the fake provider under the contacts authority, so the PhoneLookup query that
        // decides contact status reaches Contacts.query.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Launcher.grantStartPermissions();
        main = Launcher.start();
        // Drops activities started during launch, so getNextStartedActivity in a test returns only
        // what the call handling started.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void resetWorkManager() throws Exception {
        WorkManagerReset.reset();
    }

    @Test
    public void ringingPicksOwnRuleBeforeAllNumbersBeforeContacts() {
        Contacts.numbers.add(B);
        save(rule(A, 1, 0, 0, 0), rule("000000001", 1, 0, 0, 0), rule("000000002", 1, 0, 0, 0));
        ring("+1 (555) 010-2000");
        assertEquals(A, PhoneStateBroadcastReceiver.blocknumber.number);
        ring(B);
        assertEquals("000000001", PhoneStateBroadcastReceiver.blocknumber.number);
        // Turning off 000000001 (answer 0) makes the same contact fall through to the contacts
        // rule 000000002.
        save(rule("000000001", 0, 0, 0, 0));
        ring(B);
        assertEquals("000000002", PhoneStateBroadcastReceiver.blocknumber.number);
    }

    @Test
    public void classRulesFollowTheContactLookup() {
        Contacts.numbers.add(B);
        save(rule("000000002", 1, 0, 0, 0));
        ring(C);
        assertNull(PhoneStateBroadcastReceiver.blocknumber);
        // When no rule is chosen, the receiver leaves numberTel unwritten.
        assertFalse(prefs().contains("numberTel"));
        save(rule("000000002", 0, 0, 0, 0), rule("000000003", 1, 0, 0, 0));
        ring(B);
        assertNull(PhoneStateBroadcastReceiver.blocknumber);
        ring(C);
        assertEquals("000000003", PhoneStateBroadcastReceiver.blocknumber.number);
    }

    @Test
    public void headsetSwitchNeedsAHeadset() {
        save(rule(A, 1, 0, 0, 0));
        // With switch_h on, a rule applies only when a wired headset is among the audio output
        // devices. The first ring, without one, picks no rule.
        prefs().edit().putBoolean("switch_h", true).commit();
        ring(A);
        assertNull(PhoneStateBroadcastReceiver.blocknumber);
        shadowOf(audio()).setOutputDevices(Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        ring(A);
        assertEquals(A, PhoneStateBroadcastReceiver.blocknumber.number);
    }

    @Test
    public void answerRulePressesTheHookOfTheTelecomSession() throws Exception {
        // Two sessions are registered, and only the one whose package is the telecom server may
        // receive the hook press.
        List<KeyEvent> telecom = session("com.android.server.telecom"), other = session("com.example");
        // With a one-second delay, nothing is pressed right after the ring. The down and up pair
        // arrives within await's window of about ten seconds.
        save(rule(A, 1, 0, 0, 1));
        ring(A);
        assertTrue(telecom.isEmpty());
        await(() -> telecom.size() == 2);
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, telecom.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, telecom.get(1).getAction());
        assertTrue(other.isEmpty());
    }

    @Test
    public void answerRulePressesNothingOnceTheLineIsOffHook() throws Exception {
        List<KeyEvent> telecom = session("com.android.server.telecom");
        // The line goes off hook inside the 2-second delay, and no press follows. Sleeping 2.5 s
        // covers the whole delay.
        save(rule(A, 1, 0, 0, 2));
        ring(A);
        phone(EXTRA_STATE_OFFHOOK);
        Thread.sleep(2500);
        assertTrue(telecom.isEmpty());
    }

    @Test
    public void recallRuleEndsTheCallAndDialsBack() throws Exception {
        // A recall rule with speaker 1 and no delay: the call is ended at once, and the call back
        // starts only after three seconds of main-looper time.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        BlockRule r = rule(A, 0, 1, 0, 0);
        r.speaker = 1;
        save(r);
        ring(A);
        await(() -> Telecom.ended == 1);
        phone(EXTRA_STATE_IDLE);
        // The call back waits on the main looper, so nothing has started at the moment of idle.
        assertNull(shadowOf(app).getNextStartedActivity());
        later(3);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + A, call.getDataString());
        assertTrue(call.getBooleanExtra(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, false));
        assertTrue(ProcessKiller.killPending);
    }

    @Test
    public void recallWithoutCallPhonePlacesNoCall() throws Exception {
        // Without CALL_PHONE granted, the call is still ended, but four seconds after idle nothing
        // is dialled.
        save(rule(A, 0, 1, 0, 0));
        ring(A);
        await(() -> Telecom.ended == 1);
        phone(EXTRA_STATE_IDLE);
        later(4);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void endCallRuleEndsTheCallAndCallsNobody() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // An end-call rule with a 2-second delay. A repeated RINGING without a number comes before
        // the end, and unlike recall no call follows four seconds after idle.
        save(rule(A, 0, 0, 1, 2));
        ring(A);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        await(() -> Telecom.ended == 1);
        phone(EXTRA_STATE_IDLE);
        later(4);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void ruleWithAnAppStartsItsLauncherActivity() {
        ComponentName player = new ComponentName("com.example.player", "com.example.player.Main");
        // The fake package manager gets an activity with a MAIN/LAUNCHER filter, so a launch
        // intent for the package can be resolved.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, launcher);
        BlockRule r = rule(A, 1, 0, 0, 0);
        r.appStart = player.getPackageName();
        save(r);
        ring(A);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(player, started.getComponent());
        // The started launch intent carries the boolean extra autoanswer set to true.
        assertTrue(started.getBooleanExtra("autoanswer", false));
    }

    @Test
    public void offHookRoutesAudioByTheSpeakerFlag() {
        // The built-in speaker is the one available communication device. With speaker 1, going
        // off hook selects it. After the rule is changed to speaker 0, the next off-hook leaves no
        // communication device set.
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        shadowOf(audio()).setAvailableCommunicationDevices(Arrays.asList(speaker));
        BlockRule r = rule(A, 1, 0, 0, 0);
        r.speaker = 1;
        save(r);
        ring(A);
        phone(EXTRA_STATE_OFFHOOK);
        assertEquals(speaker, audio().getCommunicationDevice());
        r.speaker = 0;
        new NumberDao(app).updateByNumber(r, A);
        ring(A);
        phone(EXTRA_STATE_OFFHOOK);
        assertNull(audio().getCommunicationDevice());
    }

    @Test
    public void idleBeforeTheDelayClearsTheRecallAndSchedulesTheKiller() throws Exception {
        // A recall rule with a 30-second delay: ringing sets the recall preference, and going idle
        // before the delay clears it and leaves ProcessKiller.killPending false.
        save(rule(A, 0, 1, 0, 30));
        ring(A);
        assertTrue(prefs().getBoolean("recall", false));
        phone(EXTRA_STATE_IDLE);
        assertFalse(prefs().getBoolean("recall", true));
        assertFalse(ProcessKiller.killPending);
    }

    @Test
    public void acceptCallActivityPressesTheHookAndFinishes() {
        // setup runs onCreate, which dispatches exactly two media key events, the second a headset
        // hook, and then finishes.
        AcceptCallActivity a = Robolectric.buildActivity(AcceptCallActivity.class).setup().get();
        List<KeyEvent> keys = shadowOf((AudioManager) a.getSystemService(Context.AUDIO_SERVICE))
                .getDispatchedMediaKeyEvents();
        assertEquals(2, keys.size());
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, keys.get(1).getKeyCode());
        assertTrue(a.isFinishing());
    }

    /**
     * Sets only the number, the three action flags and the delay in seconds; every other field
     * keeps its default of "" or 0.
     */
    private static BlockRule rule(String number, int answer, int recall, int endCall, int delay) {
        BlockRule r = new BlockRule();
        r.number = number;
        r.answer = answer;
        r.recall = recall;
        r.endCall = endCall;
        r.delayInCall = delay;
        return r;
    }

    private void save(BlockRule... rules) {
        NumberDao dao = new NumberDao(app);
        for (BlockRule r : rules) {
            // Rules 000000001 to 000000003 are rewritten in place by number, and every other
            // number is inserted as a new row.
            if (r.number.startsWith("00000000")) dao.updateByNumber(r, r.number);
            else dao.insert(r);
        }
        // Pausing and resuming MainActivity, then draining the looper, lets whatever the activity
        // does on resume finish before the next broadcast.
        main.pause().resume();
        Launcher.idle();
    }

    private void ring(String number) {
        // RINGING carries the incoming number, and the manifest-registered receiver gets the
        // broadcast.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        Launcher.idle();
    }

    private void phone(String state) {
        // OFFHOOK, IDLE and repeat states are sent without a number.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        Launcher.idle();
    }

    private android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /** An active media session of the package; the list records the key events it is sent. */
    private List<KeyEvent> session(String pkg) {
        List<KeyEvent> keys = new CopyOnWriteArrayList<>();
        // A dynamic proxy implements the session controller. sendMediaButton records its KeyEvent
        // argument at index 1, hashCode and equals get fixed answers so the controller can sit in
        // collections, and every other call returns null.
        ISessionController binder = (ISessionController) Proxy.newProxyInstance(
                ISessionController.class.getClassLoader(), new Class<?>[] {ISessionController.class},
                (p, m, a) -> m.getName().equals("sendMediaButton") ? keys.add((KeyEvent) a[1])
                        : m.getName().equals("hashCode") ? 0 : m.getName().equals("equals") ? p == a[0] : null);
        MediaController controller = new MediaController(app, new MediaSession.Token(0, binder));
        shadowOf(controller).setPackageName(pkg);
        // Adding the controller to the shadow session manager makes it one of the active sessions
        // the receiver can list.
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(controller);
        return keys;
    }

    private static void later(int seconds) {
        // Advances the paused main looper's clock by the given seconds, running every task posted
        // with a delay up to that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, which is about ten seconds of real time. It then
        // checks once more, so a timeout fails the test.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    @Implements(TelecomManager.class)
    public static class Telecom extends ShadowTelecomManager {
        static volatile int ended;

        @Implementation
        @Override
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    /**
     * A query returns one row when the number at the end of the lookup uri is in numbers, and an
     * empty cursor otherwise; row count alone decides contact status.
     */
    public static class Contacts extends ContentProvider {
        static final Set<String> numbers = new HashSet<>();

        @Override
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            // The cursor takes the caller's projection, so the single value 1 fills the _ID column
            // the lookup asks for.
            MatrixCursor c = new MatrixCursor(columns);
            if (numbers.contains(uri.getLastPathSegment())) c.addRow(new Object[] {1});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
