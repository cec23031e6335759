/*
 * Edits one call-handling rule, looked up through NumberDao by the "number" extra. The rule's
 * delay, its mutually exclusive answer, recall and end-call options, the speaker flag and an
 * optional app to start are shown in views; most changes are written back at once through
 * saveSettings. The app to start is picked from installed packages that are listed in a themed
 * dialog through AppListAdapter. The choice passes back through the static selectedAppIndex and
 * the static appDialog, and only its package name is stored in the rule. Saving a rule that is one
 * of the three special numbers also resets all three special rules and records in preferences
 * which of them is active.
 */
package mag.com.tel.autoanswer.listbase;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.checkbox.MaterialCheckBox;

import java.util.ArrayList;
import java.util.List;

import app.calllog.BlockRule;
import app.store.NumberDao;

import mag.com.tel.autoanswer.R;

public class Edit_blist extends AppCompatActivity implements View.OnTouchListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Read from the intent in onCreate and used as the lookup key in loadSettings, which runs
     * later in onStart.
     */
    private String incomingNumber;
    /**
     * Created in loadSettings; saveSettings writes through it.
     */
    private NumberDao ruleStore;
    /**
     * The rule being edited. It is set to null when loading throws.
     */
    private BlockRule ruleSettings;
    /**
     * The trimmed rule number, compared with the three special numbers when Save is pressed.
     */
    String savedNumber;
    private static int currentTheme = 1;
    /**
     * Static, so AppListAdapter can close it through dismissAppDialog without holding a reference
     * to this activity.
     */
    private static AlertDialog appDialog;
    /**
     * Index into the current apps array, with -1 meaning no app. Every rebuild of apps replaces
     * the array, so the index is only meaningful against the array it was taken from.
     */
    public static int selectedAppIndex = -1;
    /**
     * Stays null until the first app scan completes.
     */
    AppInfo[] apps = null;
    ListView appListView;

    /**
     * Builds an exact-size array in two passes: the first counts the entries to keep, the second
     * copies them in their original order. An entry is kept when its applicationPackage is not the
     * literal "system" and its icon resource id is nonzero. For example, 5 raw entries with 2
     * having iconId 0 give an array of 3. It also hides the progress bar shown by loadSettings.
     */
    private void filterAppList() {
        ArrayList<AppInfo> applicationsRaw = collectInstalledApps(false);

        int count = 0;
        for (AppInfo appInfo : applicationsRaw) {
            boolean b1 = !appInfo.applicationPackage.equals("system");
            boolean b2 = (appInfo.iconId != 0);
            if ((b1) & (b2)) count++;
        }
        apps = new AppInfo[count];
        int i = 0;
        for (AppInfo appInfo : applicationsRaw) {
            boolean b1 = !appInfo.applicationPackage.equals("system");
            boolean b2 = (appInfo.iconId != 0);
            if ((b1) & (b2)) {
                apps[i] = appInfo;
                i++;
            }
        }
        findViewById(R.id.str_progressBar).setVisibility(View.GONE);
    }

    /**
     * Only valid after showAppPicker has created the dialog at least once.
     */
    public static void dismissAppDialog() {
        appDialog.dismiss();
    }

    /**
     * Inflates the list view, picks the dialog style from the "mytheme" setting (0 to 3), and
     * shows the dialog. For any other value the theme stays 0, and the builder then falls back to
     * the activity's default alert-dialog theme. The app list is rebuilt and attached only after
     * the dialog is already showing.
     */
    private void showAppPicker(Context context) {
        int theme = 0;
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View mView = layoutInflater.inflate(R.layout.list_app_layout, null);
        appListView = mView.findViewById(R.id.list);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        appListView.setLayoutParams(params);

        try {
            switch (getThemeSetting()) {
                case 0:
                    theme = R.style.BlackAirFulltDialog;
                    break;
                case 1:
                    theme = R.style.WaitAirFulltDialog;
                    break;
                case 2:
                    theme = R.style.GreaAirFulltDialog;
                    break;
                case 3:
                    theme = R.style.BlueAirFulltDialog;
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        appDialog = new AlertDialog.Builder(this, theme)
                .setTitle(R.string.sel_app)

                .setView(mView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK means "no app": the index is cleared before dismissing, so the
                        // dismiss listener clears the stored package.
                        selectedAppIndex = -1;
                        appDialog.dismiss();
                    }

                })
                .show();
        // Runs on every dismissal, whether from OK, from a row tap or from back. It copies either
        // the selected app's label, icon and package into the views and the rule, or clears all
        // three.
        appDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (selectedAppIndex != -1) {
                    ((TextView) findViewById(R.id.nameApp)).setText(apps[selectedAppIndex].label);
                    ((ImageView) findViewById(R.id.iconApp)).setImageDrawable(apps[selectedAppIndex].icon);
                    ruleSettings.appStart = apps[selectedAppIndex].applicationPackage;
                }
                else {
                    ((TextView) findViewById(R.id.nameApp)).setText("");
                    ((ImageView) findViewById(R.id.iconApp)).setImageDrawable(null);
                    ruleSettings.appStart = "";
                }
            }
        });
        appDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Replaces apps with a fresh array, and the adapter below is built on that array.
        filterAppList();
        AppListAdapter adapter = new AppListAdapter(Edit_blist.this, apps);
        appListView.setAdapter(adapter);
    }

    /**
     * Reads all installed packages with no extra flags. When getSysPackages is false, packages
     * without a versionName are skipped. Loading the label and icon for each package happens here,
     * on the calling thread.
     */
    private ArrayList collectInstalledApps(boolean getSysPackages) {
        ArrayList<AppInfo> res = new ArrayList<AppInfo>();
        List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            if ((!getSysPackages) && (p.versionName == null)) {
                continue;
            }
            AppInfo newInfo = new AppInfo();
            newInfo.label = p.applicationInfo.loadLabel(getPackageManager()).toString();
            newInfo.packageName = p.packageName;
            newInfo.versionName = p.versionName;
            newInfo.versionCode = p.versionCode;
            newInfo.flags = p.applicationInfo.flags;
            newInfo.applicationPackage = p.applicationInfo.packageName;
            newInfo.icon = p.applicationInfo.loadIcon(getPackageManager());
            newInfo.iconId = p.applicationInfo.icon;
            res.add(newInfo);
        }
        return res;
    }

    /**
     * Returns 0 when no theme has been stored.
     */
    private int getThemeSetting() {
        SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(this);
        return appSettings.getInt("mytheme", 0);
    }

    /**
     * Looks up the rule, fills the views and wires the seek bar. Any exception during the lookup
     * or view setup leaves ruleSettings null. Afterwards it shows the progress bar and schedules
     * the app scan 2 seconds later on the main thread. Until that scan has run, apps is null.
     */
    private void loadSettings() {

        try {
            this.ruleStore = new NumberDao(this);
            this.ruleSettings = ruleStore.findByNumber(this.incomingNumber);
            ((TextView) findViewById(R.id.textViewSec)).setText(String.valueOf(ruleSettings.delayInCall));
            this.savedNumber = this.ruleSettings.number.trim();
            String name = this.savedNumber;
            // Special rule numbers stand for "all numbers", "contacts" and "not in contacts"
            if (name.equals("000000001")) name = getString(R.string.s5);
            if (name.equals("000000002")) name = getString(R.string.st6);
            if (name.equals("000000003")) name = getString(R.string.st7);

            ((TextView) findViewById(R.id.tvNumber)).setText(name);
            ((TextView) findViewById(R.id.tvname)).setText(this.ruleSettings.name);
            ((SeekBar) findViewById(R.id.SeekBarDelay)).setProgress(ruleSettings.delayInCall);
            // Exclusivity is enforced in priority order: answer, then recall, then end call. For
            // example, recall=1 with endCall=1 keeps recall and clears endCall. The change stays
            // in memory until the next save.
            if (ruleSettings.answer == 1) {
                ruleSettings.recall = 0;
                ruleSettings.endCall = 0;
            }
            if (ruleSettings.recall == 1) {
                ruleSettings.answer = 0;
                ruleSettings.endCall = 0;
            }
            if (ruleSettings.endCall == 1) {
                ruleSettings.answer = 0;
                ruleSettings.recall = 0;
            }
            ((MaterialCheckBox) findViewById(R.id.check_answer)).setChecked(this.ruleSettings.answer==1);
            ((MaterialCheckBox) findViewById(R.id.recall)).setChecked(this.ruleSettings.recall==1);
            ((MaterialCheckBox) findViewById(R.id.end_call)).setChecked(this.ruleSettings.endCall==1);
            ((MaterialCheckBox) findViewById(R.id.checkBoxSpeaker)).setChecked(this.ruleSettings.speaker==1);
            findViewById(R.id.checkBoxSpeaker).setEnabled(true);
            // The touch listener is attached only after a successful load, so onTouch always has a
            // rule to write into.
            findViewById(R.id.SeekBarDelay).setOnTouchListener(this);
        }
        catch
                (Exception e) {
            this.ruleSettings = null;
        }
        findViewById(R.id.str_progressBar).setVisibility(View.VISIBLE);
        Looper looper = Looper.getMainLooper();
        Handler handler = new Handler(looper);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                filterAppList();
                // Restores the selected index by matching the rule's stored package against the
                // freshly built list, -1 when it is not listed.
                selectedAppIndex = -1;
                for (int i=0; i < apps.length; i++) {
                    if (apps[i].applicationPackage.equals(ruleSettings.appStart)) {
                        ((TextView) findViewById(R.id.nameApp)).setText(apps[i].label);
                        ((ImageView) findViewById(R.id.iconApp)).setImageDrawable(apps[i].icon);
                        selectedAppIndex = i;
                        break;
                    }
                }
            }
        };
        handler.postDelayed(runnable, 2000);
    }

    /**
     * Copies the state of the views into the rule, sets status to 0, and writes the rule under its
     * own number. The image is chosen by the checked options, with a later check overriding an
     * earlier one. For example, with answer and end call both checked, the end-call image wins;
     * with none checked, the no-call image is used.
     */
    private void saveSettings() {
        boolean bAnswer;
        boolean bRecall;
        boolean bEndCall;
        boolean bHasApp;
        ruleSettings.status = 0;
        ruleSettings.delayInCall = ((SeekBar) findViewById(R.id.SeekBarDelay)).getProgress();
        ruleSettings.answer = ((MaterialCheckBox) findViewById(R.id.check_answer)).isChecked()?1:0;
        ruleSettings.recall = ((MaterialCheckBox) findViewById(R.id.recall)).isChecked()?1:0;
        ruleSettings.endCall = ((MaterialCheckBox) findViewById(R.id.end_call)).isChecked()?1:0;
        bAnswer = ((MaterialCheckBox) findViewById(R.id.check_answer)).isChecked();
        bRecall = ((MaterialCheckBox) findViewById(R.id.recall)).isChecked();
        bEndCall = ((MaterialCheckBox) findViewById(R.id.end_call)).isChecked();

        ruleSettings.speaker = ((MaterialCheckBox) findViewById(R.id.checkBoxSpeaker)).isChecked()?1:0;
        // The single & evaluates both sides, and the index is only used when both sides are true.
        bHasApp = (selectedAppIndex != -1) & (apps != null);
        // The bare package is stored, for example a.b, and "" when no app is selected. Before
        // the app scan has built the list, the rule keeps the package it was loaded with.
        if (apps != null) ruleSettings.appStart = bHasApp ? apps[selectedAppIndex].applicationPackage : "";
        if (bAnswer) ruleSettings.imageAnswer = R.drawable.custom_answer_call;
        if (bRecall) ruleSettings.imageAnswer = R.drawable.custom_recall;
        if (bEndCall) ruleSettings.imageAnswer = R.drawable.custom_endcall;

        if (!bAnswer & !bRecall & !bEndCall) ruleSettings.imageAnswer = R.drawable.custom_no_call;
        ruleStore.updateByNumber(ruleSettings, ruleSettings.number);

    }

    /**
     * Uses the package's launch intent only to learn the launcher activity's class. It then starts
     * that class with an explicit MAIN/LAUNCHER intent in a new task, and shows a toast when the
     * package has no launch intent.
     */
    protected void launchTestApp(String appPackage) {
        PackageManager pm = getPackageManager();
        Intent i = pm.getLaunchIntentForPackage(appPackage);
        if (i == null) {
            Toast.makeText(getApplicationContext(), "Not start app", Toast.LENGTH_SHORT).show();
        } else{
            String className = i.getComponent().getClassName();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(appPackage, className));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Toggles the option that was tapped in the rule. Turning on answer, recall or end call clears
     * the other two; for example, with answer on, tapping recall leaves only recall set. The
     * speaker box is enabled only when answer is turned on, and disabled when answer is turned
     * off. All three boxes are then resynced from the rule, because saveSettings reads the views
     * rather than the rule.
     */
    public void onClickCheck(View v) {

        if (v.getId() == R.id.check_answer) {
            if (ruleSettings.answer == 1) {
                ruleSettings.answer = 0;
                findViewById(R.id.checkBoxSpeaker).setEnabled(false);
            }
            else {
                ruleSettings.answer = 1;
                ruleSettings.recall = 0;
                ruleSettings.endCall = 0;
                findViewById(R.id.checkBoxSpeaker).setEnabled(true);
            }
            ((MaterialCheckBox) findViewById(R.id.check_answer)).setChecked(this.ruleSettings.answer==1);
        }
        if (v.getId() == R.id.recall) {
            if (ruleSettings.recall == 1) {
                ruleSettings.recall = 0;
            }
            else {
                ruleSettings.recall = 1;
                ruleSettings.answer = 0;
                ruleSettings.endCall = 0;
            }
            ((MaterialCheckBox) findViewById(R.id.recall)).setChecked(this.ruleSettings.recall==1);
        }
        if (v.getId() == R.id.end_call) {
            if (ruleSettings.endCall == 1) {
                ruleSettings.endCall = 0;
            }
            else {
                ruleSettings.recall = 0;
                ruleSettings.answer = 0;
                ruleSettings.endCall = 1;
            }
            ((MaterialCheckBox) findViewById(R.id.end_call)).setChecked(this.ruleSettings.endCall==1);
        }

        if (v.getId() == R.id.checkBoxSpeaker) {
            if (ruleSettings.speaker == 1) {
                ruleSettings.speaker = 0;
            } else {
                ruleSettings.speaker = 1;
            }
            ((MaterialCheckBox) findViewById(R.id.checkBoxSpeaker)).setChecked(this.ruleSettings.speaker==1);
        }
        ((MaterialCheckBox) findViewById(R.id.check_answer)).setChecked(this.ruleSettings.answer==1);
        ((MaterialCheckBox) findViewById(R.id.recall)).setChecked(this.ruleSettings.recall==1);
        ((MaterialCheckBox) findViewById(R.id.end_call)).setChecked(this.ruleSettings.endCall==1);
        saveSettings();
    }

    /**
     * On Save, a progress bar is shown. For a special rule, the answer, recall and end-call
     * options of all three special rules are cleared, and one preference flag marks which of them
     * this is. Only then does saveSettings write this rule's current choices. Writing in that
     * order keeps the reset from wiping the edit.
     */
    public void onClick_btn_editsreen(View v) {

        switch (v.getId()) {
            case R.id.save:
                findViewById(R.id.progressBar_editcontact).setVisibility(View.VISIBLE);
                boolean allNum;
                boolean allContact;
                boolean allNotContact;
                allNum = savedNumber.equals("000000001");
                allContact = savedNumber.equals("000000002");
                allNotContact = savedNumber.equals("000000003");
                if (allNum | allContact | allNotContact) {
                    NumberDao store = new NumberDao(this);
                    // Each of the three special rules is fetched and reset in turn, all with the
                    // same values.
                    BlockRule saverRuleSettings = store.findByNumber("000000001");
                    saverRuleSettings.answer=0;
                    saverRuleSettings.endCall=0;
                    saverRuleSettings.recall=0;
                    saverRuleSettings.imageAnswer = R.drawable.custom_no_call;
                    store.updateByNumber(saverRuleSettings, "000000001");

                    saverRuleSettings = store.findByNumber("000000002");
                    saverRuleSettings.answer=0;
                    saverRuleSettings.endCall=0;
                    saverRuleSettings.recall=0;
                    saverRuleSettings.imageAnswer = R.drawable.custom_no_call;
                    store.updateByNumber(saverRuleSettings, "000000002");

                    saverRuleSettings = store.findByNumber("000000003");
                    saverRuleSettings.answer=0;
                    saverRuleSettings.endCall=0;
                    saverRuleSettings.recall=0;
                    saverRuleSettings.imageAnswer = R.drawable.custom_no_call;
                    store.updateByNumber(saverRuleSettings, "000000003");
                }

                SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = appSettings.edit();
                if (savedNumber.equals("000000001")) {
                    editor.putBoolean("allNum",true);
                    editor.putBoolean("allContact",false);
                    editor.putBoolean("allNotContact",false);
                }
                if (savedNumber.equals("000000002")) {
                    editor.putBoolean("allContact",true);
                    editor.putBoolean("allNum",false);
                    editor.putBoolean("allNotContact",false);
                }
                if (savedNumber.equals("000000003")) {
                    editor.putBoolean("allNotContact",true);
                    editor.putBoolean("allContact",false);
                    editor.putBoolean("allNum",false);
                }
                // commit writes the flags synchronously, before the rule is saved and the activity
                // finishes.
                editor.commit();

                saveSettings();
            // Save has no break, so it falls through to here and the activity finishes after
            // saving.
            case R.id.cancel:
                finish();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView parent) {

    }

    /**
     * Saves straight from the current views, without the exclusivity handling done in
     * onClickCheck.
     */
    public void onClick_checkbox_editsreen(View v) {
        saveSettings();
    }

    /**
     * Applies the stored theme (0 to 3) before the layout is inflated; for any other value the
     * theme stays as declared. It then wires the pick, test and remove controls and reads the rule
     * number for the later onStart load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        int myTheme = getThemeSetting();
        currentTheme = myTheme;

            switch (myTheme) {
                case 0:
                    setTheme(R.style.AppTheme);
                    break;
                case 1:
                    setTheme(R.style.AppThemeLigth);
                    break;
                case 3:
                    setTheme(R.style.AppThemeBlue);
                    break;
                case 2:
                    setTheme(R.style.AppThemeGreyi);
                    break;
            }

        setContentView(R.layout.editcontact);
        Button getAppButton = findViewById(R.id.button_get_app);
        getAppButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                showAppPicker(getApplicationContext());
            }
        });
        Button myTestAppButton = findViewById(R.id.button_test_app);
        myTestAppButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                try {
                    // An exception is swallowed here, so with no app picked (index -1) or no app
                    // list yet, tapping the test button does nothing.
                    launchTestApp(apps[selectedAppIndex].applicationPackage);
                }
                catch (Exception e) {}
            }
        });
        ImageView appRemoveSelector = findViewById(R.id.image_app_remove);
        appRemoveSelector.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Clears the selection in the views and in the rule, and saves right away.
                selectedAppIndex = -1;
                ((TextView) findViewById(R.id.nameApp)).setText("");
                ((ImageView) findViewById(R.id.iconApp)).setImageDrawable(null);
                ruleSettings.appStart = "";
                saveSettings();
            }
        });
        Intent intent = getIntent();
        this.incomingNumber = intent.getStringExtra("number");


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs every time the activity comes back to the foreground, for example after a launched
        // test app, so the rule is reloaded and the app list rescanned.
        loadSettings();
    }

    /**
     * Holder filled by collectInstalledApps. An iconId of 0 means the package declares no icon
     * resource, and filterAppList drops such entries.
     */
    public static class AppInfo {
        public String label = "";
        public String packageName = "";
        public String versionName = "";
        public int versionCode = 0;
        public int flags;
        public String applicationPackage = "";
        public Drawable icon;
        public int iconId;


    }

    /**
     * On down, move and up touches, mirrors the seek bar's progress into the rule's delay and its
     * label. Returning false lets the SeekBar go on handling the touch itself.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.SeekBarDelay:
                if ((event.getAction() == MotionEvent.ACTION_DOWN) ||
                        (event.getAction() == MotionEvent.ACTION_MOVE) ||
                        (event.getAction() == MotionEvent.ACTION_UP)) {
                    ruleSettings.delayInCall = ((SeekBar) findViewById(R.id.SeekBarDelay)).getProgress();
                    ((TextView) findViewById(R.id.textViewSec)).setText(String.valueOf(ruleSettings.delayInCall));
                }
                break;
        }
        return false;
    }
}
