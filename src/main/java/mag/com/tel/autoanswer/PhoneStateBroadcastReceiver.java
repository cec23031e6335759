/*
 * Watches phone-state broadcasts and, for a ringing call, picks a stored BlockRule, then uses a
 * background RecallTask to answer the call with a simulated headset-hook press or end it. When the
 * line goes idle it can dial a configured number back. State passes between broadcasts in static
 * fields (blocknumber, trecall, brecal, user_answer, stop_end, intSpeak) and in default
 * SharedPreferences, which savePreferences writes and loadPreferences and loadPreferencesN read.
 * The expected order is RINGING, which picks the rule and starts the timer, then OFFHOOK, which
 * sets user_answer and applies the speaker choice, then IDLE, which either schedules the call-back
 * or arms ProcessKiller.
 */
package mag.com.tel.autoanswer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telecom.CallAudioState;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import app.calllog.BlockRule;
import app.store.ContactLookup;
import app.store.NumberDao;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {
    /**
     * Application context captured on each broadcast; the delayed call-back runnable uses it after
     * onReceive has returned.
     */
    public Context blContext;
    private NumberDao numberDao;
    /**
     * Static so the rule chosen at RINGING is still there for RecallTask and for later OFFHOOK and
     * IDLE broadcasts, which Android may deliver to a new receiver instance.
     */
    public static BlockRule blocknumber;
    /**
     * Cleaned number of the ringing call, saved as "numberTel" by savePreferences; loadPreferences
     * overwrites it at the start of every broadcast.
     */
    public String numberTel;
    private boolean blnumerhave = false;
    /**
     * Set once a call-back has been decided; while true, the IDLE handler does not start
     * ProcessKiller.
     */
    public static boolean brecal = false;
    /**
     * Polled by RecallTask every 100 ms; OFFHOOK (Lollipop and later) and IDLE set it true, which
     * ends the wait early.
     */
    private static boolean user_answer;
    private static String inNumber = "";
    /**
     * Speaker choice (1 means speaker) copied from the rule, saved as "intSpeak", and read by the
     * delayed call-back to set EXTRA_START_CALL_WITH_SPEAKERPHONE.
     */
    public static int intSpeak = 0;
    /**
     * False while RecallTask is waiting and true once it has decided; the IDLE handler reads it to
     * decide whether to clear the saved recall and end_call flags.
     */
    private static boolean stop_end = false;
    /**
     * Number the call-back dials, read by loadPreferencesN from "numberTel" with "1" as the
     * default.
     */
    private String callphonenumer;
    /**
     * Pending call-back flag; at IDLE it is reloaded from the saved "recall" preference.
     */
    public static boolean trecall = false;
    public static boolean start_ans = false;
    /**
     * Loaded from the saved "end_call" preference; when true, IDLE cancels the call-back.
     */
    public static boolean bend_call = false;
    /**
     * Settings from loadPreferences: checkList enables the per-number lookup, bswitch requires a
     * headset, and the three rad flags turn on the fallback rules.
     */
    boolean checkList;
    boolean bswitch;
    boolean radAllNum;
    boolean radAllNotCont;
    boolean radAllContact;
    public static boolean answer = true;
    private boolean app_on_off = true;
    public static CallAudioState mCallAudioState;
    /**
     * Bitwise OR of the four route constants, used as the supported-routes mask in
     * getCallAudioState.
     */
    public static final int ROUTE_ALL = CallAudioState.ROUTE_WIRED_OR_EARPIECE | CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER | CallAudioState.ROUTE_BLUETOOTH;

    /**
     * From Android M on this returns without acting. From KitKat Watch through Lollipop MR1 it
     * launches AcceptCallActivity in a fresh task. Older versions get a down and an up
     * headset-hook key event as ordered media-button broadcasts limited to CALL_PRIVILEGED
     * holders.
     */
    public static void answerPhoneHeadsethook(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                Intent pickupCall = new Intent(App.getAppContext(), AcceptCallActivity.class);
                pickupCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                App.getAppContext().startActivity(pickupCall);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
                    Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
            context.sendOrderedBroadcast(i, "android.permission.CALL_PRIVILEGED");
            i = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
            context.sendOrderedBroadcast(i, "android.permission.CALL_PRIVILEGED");
        }
    }

    /**
     * Builds an unmuted, speaker-routed state with every route supported; setSystemAudioState
     * checks the same API level before reading the route, so the null returned on older versions
     * is never dereferenced.
     */
    private CallAudioState getCallAudioState(){
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return new CallAudioState(false, CallAudioState.ROUTE_SPEAKER, ROUTE_ALL);
        }
        return null;
    }

    // Fetches the hidden ITelephony binder through reflection
    @SuppressLint("SoonBlockedPrivateApi")
    private ITelephony getTeleService(Context context) {
        ITelephony telephonyService = null;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        // Any failure, including the method being absent, is printed and leaves the result null,
        // which endCall, cancelMissedCallsNotification and showCallScreen all report as false.
        try {
            Class<?> c = Class.forName("android.telephony.TelephonyManager");
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            telephonyService = (ITelephony) m.invoke(telephony);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return telephonyService;
    }

    @SuppressLint("WrongConstant")
    public static boolean isBluetoothHeadsetConnected(Context c) {
        AudioManager audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        Boolean boo = false;
        if (audioManager == null) {
            return boo;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (audioManager.isWiredHeadsetOn() || audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn()) {
                boo = true;
            }
            return boo;
        } else {
            for (AudioDeviceInfo deviceInfo : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    boo = true;
                    break;
                }
            }
        }
        return boo;
    }

    /**
     * Reads the call-back number and the recall and end_call flags that savePreferences stored.
     */
    private void loadPreferencesN(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        callphonenumer = settings.getString("numberTel", "1");
        trecall = settings.getBoolean("recall", false);
        bend_call = settings.getBoolean("end_call", false);
    }

    /**
     * Keeps the state in the static field, and from M on puts the device in MODE_IN_CALL with the
     * speaker on for ROUTE_SPEAKER and off for earpiece or wired routes; any other route, such as
     * Bluetooth, leaves audio untouched.
     */
    private void setSystemAudioState(Context context, CallAudioState state) {
        mCallAudioState = state;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mCallAudioState.getRoute() == CallAudioState.ROUTE_SPEAKER) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setSpeakerphoneOn(true);
            } else if (mCallAudioState.getRoute() == CallAudioState.ROUTE_EARPIECE ||
                    mCallAudioState.getRoute() == CallAudioState.ROUTE_WIRED_HEADSET) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setSpeakerphoneOn(false);
            }
        }
    }

    @SuppressLint("WrongConstant")
    private void turnOnSpeaker(Context context, boolean speakerOn) {
        // From Android S on, the speaker is selected or released as the communication device;
        // failures when releasing it are ignored. Older versions switch the speakerphone directly
        // and then apply the speaker route again after one second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    if (speakerOn) {
                        audioManager.setCommunicationDevice(device);
                    } else {
                        try {
                        audioManager.clearCommunicationDevice();
                        } catch (Exception ignored) {
                        }
                    }
                }

            }
        } else {
            AudioManager audioManager = (AudioManager) App.getAppContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setSpeakerphoneOn(speakerOn);
            Looper mMainLooper = Looper.getMainLooper();
            new Handler(mMainLooper).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Turns the speaker on again a second later; a rule without it keeps it off.
                    if (!speakerOn) return;
                    setSystemAudioState(context, getCallAudioState());
                }
            }, 1000);
        }
    }

    /**
     * Returns true only when the reflective binder was obtained and its endCall threw nothing.
     */
    public boolean endCall(Context context) {
        ITelephony telephonyService;
        telephonyService = getTeleService(context);
        if (telephonyService != null) {
            try {
                telephonyService.endCall();
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    /**
     * Refreshes the settings fields; the number defaults to null, on_off to true and intSpeak to
     * 0.
     */
    public void loadPreferences(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        numberTel = settings.getString("numberTel", null);
        blnumerhave = settings.getBoolean("blnumerhave", false);
        bswitch = settings.getBoolean("switch_h", false);
        checkList = settings.getBoolean("listHeadset", false);
        radAllContact = settings.getBoolean("allContact", false);
        radAllNotCont = settings.getBoolean("allNotContact", false);
        radAllNum = settings.getBoolean("allNum", false);
        app_on_off = settings.getBoolean("on_off", true);
        intSpeak = settings.getInt("intSpeak", 0);
    }

    @SuppressLint("SuspiciousIndentation")
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception, such as a missing action or state extra, is caught by the outer catch and
        // the broadcast ends quietly.
        try {
            blContext = context.getApplicationContext();
            loadPreferences(blContext);

            // With the "on_off" setting false, the process exits without handling the broadcast.
            if (!app_on_off) {
                System.exit(0);
                return;
            }

            // Cleared on every broadcast, so RecallTask sees it true only after an OFFHOOK or IDLE
            // broadcast arrives during its wait.
            user_answer = false;
            if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
                loadPreferences(context);
                String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                if (stateStr.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    try {
                        inNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                        // A null or empty number ends handling of this ringing; only a failure
                        // while reading the extras falls back to the placeholder.
                        if (inNumber == null) { return; }
                        if (inNumber.equals("")) { return; }
                    } catch (Exception ex) {
                        inNumber = "0000000000";
                    }
                    if (inNumber == null) {
                        inNumber = "0000000000";
                    }
                    // Cleared on every ringing that goes on to pick a rule, so a rule from an
                    // earlier call cannot apply and a repeat without the number keeps this call's.
                    blocknumber = null;
                    // Keeps digits, commas and plus signs, e.g. "+1 (555) 010-2000" becomes
                    // "+15550102000"; a number with none of these becomes the placeholder.
                    numberTel = inNumber.replaceAll("[^0-9,+]", "");
                    if (numberTel.equals("")) {
                        numberTel = "0000000000";
                    }
                    inNumber = numberTel;

                    if (inNumber != null) {
                        // With the headset option on, calls are handled only while
                        // isBluetoothHeadsetConnected reports a wired or Bluetooth device.
                        if (bswitch && !isBluetoothHeadsetConnected(blContext)) {
                            return;
                        }
                        numberDao = new NumberDao(context);

                        // Each candidate is looked up only when its option is enabled; the contact
                        // rule is dropped for callers not in contacts and the non-contact rule for
                        // callers who are.
                        BlockRule allNum = null;
                        if (radAllNum) {
                            allNum = numberDao.findByNumber("000000001");
                        }
                        BlockRule contactRule = null;
                        if (radAllContact) {
                            contactRule = numberDao.findByNumber("000000002");
                            ContactLookup contactLookup = new ContactLookup();
                            Boolean isinContact = contactLookup.isContact(context, inNumber);
                            if (!isinContact) {
                                contactRule = null;
                            }
                        }

                        BlockRule notContactRule = null;
                        if (radAllNotCont) {
                            notContactRule = numberDao.findByNumber("000000003");
                            ContactLookup contactLookup = new ContactLookup();
                            Boolean isinContact = contactLookup.isContact(context, inNumber);
                            if (isinContact) {
                                notContactRule = null;
                            }
                        }

                        BlockRule phNRule = null;
                        if (checkList) {
                            phNRule = numberDao.findByNumber(inNumber);
                        }

                        // Priority: the number's own rule, then the all-numbers rule, then the
                        // contact and non-contact rules; e.g. a listed number with radAllNum also
                        // set uses its own rule.
                        if (phNRule != null) {
                            blocknumber = phNRule;

                        } else if (allNum != null) {
                            blocknumber = allNum;

                        } else if (contactRule != null) {
                            blocknumber = contactRule;

                        } else if (notContactRule != null) {
                            blocknumber = notContactRule;
                        }
                        if (blocknumber != null) {
                            blnumerhave = true;
                            intSpeak = blocknumber.speaker;
                            try {
                                if (!blocknumber.appStart.equals("")) {
                                    startMainActivityWithWorkaround(blContext, blocknumber.appStart);
                                }
                            } catch (Exception ignored) {

                            }
                            // Ending implies the recall branch in RecallTask; both flags are then
                            // saved as true, so the IDLE handler sees end_call and cancels the
                            // call-back.
                            if (blocknumber.endCall == 1) {
                                blocknumber.recall = 1;
                            }
                            savePreferences(blContext, blocknumber.recall, blocknumber.endCall);

                            // Starts RecallTask, which waits delayInCall seconds and then either
                            // answers or ends the call.
                            if ( blocknumber.recall == 1| blocknumber.answer == 1) {
                                Thread time_answer = new Thread(new RecallTask(blContext, blocknumber.delayInCall));
                                time_answer.setPriority(Thread.MAX_PRIORITY);
                                time_answer.start();
                            }
                        }
                    }
                }

                // Off-hook also happens when RecallTask or the user answers, so user_answer stops
                // the timer here, and the rule's speaker choice is applied to the connected call.
                if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) user_answer = true;
                    if (trecall) {
                        sendHeadsetHookLollipop(blContext);
                        trecall = true;
                    }
                    if (blocknumber != null) {
                        if (blocknumber.speaker == 1) {
                            turnOnSpeaker(App.getAppContext(), true);
                        } else {
                            turnOnSpeaker(App.getAppContext(), false);
                        }
                    }
                    SystemClock.sleep(300);
                    answer = false;
                    // Only on API 20 to 22 is ProcessKiller armed here, with a 3 s delay.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                            & Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) { new ProcessKiller(blContext, 3000);
                    }
                }
                if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    user_answer = true;
                    // If RecallTask has not yet decided, the saved recall and end_call flags are
                    // cleared; once it has, they stay as saved at RINGING, which lets the
                    // call-back below happen.
                    if (!stop_end) {
                        savePreferences(blContext, 0, 0);
                    }

                    // SharedPreferences.apply updates the in-memory values at once, so these reads
                    // see what savePreferences has just written.
                    loadPreferences(blContext);
                    loadPreferencesN(blContext);

                    // end_call overrides recall, so an ended call is never dialed back.
                    if (bend_call) {
                        trecall = false;
                    }
                    // Resets the rule and the saved flags so a later IDLE does not dial again, and
                    // sets brecal so ProcessKiller is not started. The dial itself is posted to
                    // run after 3 s.
                    if (trecall) {
                        ProcessKiller.ready = false;
                        if (blocknumber != null) {
                            blocknumber.recall = 0;
                            blocknumber.answer = 0;
                        }
                            trecall = false;
                            brecal = true;
                            savePreferences(blContext, 0, 0);

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                                // Without the CALL_PHONE permission nothing is dialed.
                                if (ContextCompat.checkSelfPermission(blContext, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                    String exitNumber = "tel:" + callphonenumer;
                                    try {
                                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                                        callIntent.setData(Uri.parse(exitNumber));
                                        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        if (intSpeak == 1) {
                                            callIntent.putExtra(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, true);
                                        } else {
                                            callIntent.putExtra(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, false);
                                        }
                                        if (!bend_call) {
                                            blContext.startActivity(callIntent);
                                        }
                                        // After half a second the speaker choice is applied again
                                        // through turnOnSpeaker, only if a rule was chosen.
                                        SystemClock.sleep(500);
                                        if (blocknumber != null) {
                                            if (intSpeak == 1) {
                                                turnOnSpeaker(blContext, true);
                                            } else {
                                                turnOnSpeaker(blContext, false);
                                            }
                                        }
                                    } catch (Exception ignored) {

                                    }
                                }
                            }
                        }, 3000);
                    } else {
                        if (blocknumber != null) {
                            blocknumber.recall = 0;
                            blocknumber.answer = 0;
                        }
                        // With no call-back pending, ProcessKiller is armed with a 5 s delay after
                        // ready is set to allow it.
                        if (!brecal) {
                            ProcessKiller.ready = true;
                            new ProcessKiller(blContext, 5000);
                        }
                    }
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Runs on its own thread, started at RINGING, and shares state with the receiver only through
     * the static fields and preferences.
     */
    public class RecallTask implements Runnable {
        Context context;
        int timeoutSeconds;

        public RecallTask(Context context, int timeoutSeconds) {
            this.context = context;
            this.timeoutSeconds = timeoutSeconds;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            stop_end = false;
            try {
                // Waits in 100 ms steps, e.g. delayInCall 5 gives 50 steps, about 5 s; a zero or
                // negative delay skips the wait, and an interrupt ends it like a timeout.
                for (int countsteps = timeoutSeconds * 10; countsteps > 0; countsteps--) {
                    Thread.sleep(100);
                    if (user_answer) {
                        break;
                    }
                }
            } catch (InterruptedException e) {

            }
            boolean is_answer = user_answer;
            stop_end = true;
            // An answered call needs nothing more, so the saved flags are cleared.
            if (is_answer) {
                savePreferences(context, 0, 0);
            } else {
                // Recall branch: the rule's flags are cleared and the call is ended. On P and
                // later CallEndHelper is used; on O it shows the in-call screen and sends a
                // headset hook; older versions use the reflective endCall. Without
                // READ_PHONE_STATE it returns with trecall and brecal already set.
                if (blocknumber != null && blocknumber.recall == 1) {
                    blocknumber.recall = 0;
                    blocknumber.answer = 0;

                        trecall = true;
                        brecal = true;

                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                CallEndHelper.endCall(tm);
                            } else {
                                tm.showInCallScreen(false);
                                sendHeadsetHookLollipop(context);

                            }
                            trecall = true;
                            brecal = true;
                        } else {
                            endCall(context);
                        }
                } else {
                    // Answer branch: above KitKat Watch it brings up the in-call screen, waits 200
                    // ms, then sends the headset hook; older versions use answerPhoneHeadsethook
                    // directly.
                    trecall = false;
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        tm.showInCallScreen(false);
                        SystemClock.sleep(200);
                        sendHeadsetHookLollipop(context);

                    } else {
                        PhoneStateBroadcastReceiver.answerPhoneHeadsethook(context);
                    }
                }
            }
        }
    }

    /**
     * Same pattern as endCall: true only when the binder exists and the call succeeds.
     */
    public boolean cancelMissedCallsNotification(Context context) {
        ITelephony telephonyService;
        telephonyService = getTeleService(context);
        if (telephonyService != null) {
            try {
                telephonyService.cancelMissedCallsNotification();
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    public boolean showCallScreen(Context context) {
        ITelephony telephonyService;
        telephonyService = getTeleService(context);
        if (telephonyService != null) {
            try {
                telephonyService.showCallScreen();
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Resolves the package's launcher activity and starts it by explicit component with the
     * "autoanswer" extra set; NEW_TASK is needed to start from a non-activity context, and a
     * package with no launch intent is skipped.
     */
    protected void startMainActivityWithWorkaround(Context ctx, String packageName) {
        PackageManager manager = ctx.getPackageManager();
        Intent i = manager.getLaunchIntentForPackage(packageName);
        if (i != null) {
            String mainClassName = i
                    .getComponent().getClassName();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(packageName, mainClassName));
            intent.putExtra("autoanswer", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
    }

    /**
     * Writes the number, rule flag and speaker choice from the fields; recall and end_call are
     * stored as true only for the value 1.
     */
    protected void savePreferences(Context context, int recall, int endCall) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("numberTel", numberTel);
        editor.putBoolean("blnumerhave", blnumerhave);
        editor.putInt("intSpeak", intSpeak);
        editor.putBoolean("recall", recall == 1);
        editor.putBoolean("end_call", endCall == 1);
        editor.apply();
    }

    protected void saveHeadset(Context context, boolean headset_status) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("headset_status1", headset_status);
        editor.apply();
    }

    // Sends a headset hook press to the telecom media session; falls back to the legacy path otherwise
    void sendHeadsetHookLollipop(Context context) {
        // Also refreshes trecall, bend_call and callphonenumer as a side effect.
        loadPreferencesN(context);
        try {
            boolean sentToTelecom = false;
            // Listing sessions requires notification-listener access for NLService; without it the
            // SecurityException is swallowed and nothing is sent. From M on, the fallback
            // answerPhoneHeadsethook returns at once, so only the telecom session path acts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                MediaSessionManager mediaSessionManager = (MediaSessionManager) context
                        .getSystemService(Context.MEDIA_SESSION_SERVICE);
                for (MediaController mediaController : mediaSessionManager
                        .getActiveSessions(new ComponentName(context,
                                NLService.class))) {
                    if (mediaController.getPackageName().equals(
                            "com.android.server.telecom")) {
                        KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                                KeyEvent.KEYCODE_HEADSETHOOK);
                        mediaController.dispatchMediaButtonEvent(downEvent);
                        KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
                        mediaController.dispatchMediaButtonEvent(upEvent);
                        sentToTelecom = true;
                        break;
                    }
                }
            }

            if (!sentToTelecom) {
                answerPhoneHeadsethook(context);
            }
        } catch (SecurityException secEx) {
        }
    }

}
