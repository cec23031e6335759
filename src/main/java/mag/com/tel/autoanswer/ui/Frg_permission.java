/*
 * Presents a checklist screen with one button for each runtime permission or special access the
 * app relies on. On each onResume, checkPermissions tints every button green when its access is
 * granted or the default material colour when it is not. It also reveals rows that only apply on
 * newer API levels or on some manufacturers, and returns whether phone state, notification
 * listener and overlay access are all granted; that result is stored as "startpermis". A click
 * leads either to a runtime permission request or to a system settings screen, and returning from
 * either re-runs the check. Closing through the menu sets MainActivity.permissionsClosed.
 */
package mag.com.tel.autoanswer.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.List;

import mag.com.tel.autoanswer.MainActivity;
import mag.com.tel.autoanswer.NLService;
import mag.com.tel.autoanswer.R;

public class Frg_permission extends AppCompatActivity
        implements View.OnClickListener {

    public static int requestCode = 1234;
    /**
     * Passed with both runtime permission requests; onRequestPermissionsResult reacts only to this
     * code.
     */
    public final int permissionRequestCode = 77885;
    public final int otherRequestCode = 1298;
    private Button contactsButton;
    private Button phoneButton;
    private Button overlayButton;
    private Button batteryButton;
    private Button autostartButton;
    private Button policyButton;
    private Button notificationButton;
    private Button detailsButton;
    /**
     * Copy of the "startpermis" preference read in onCreate. onResume writes that preference
     * straight from checkPermissions, not from this field.
     */
    private boolean startPermisGranted;

    /**
     * Defaults to false when "startpermis" was never saved.
     */
    private void loadStartPermis() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        startPermisGranted = prefs.getBoolean("startpermis", false);
    }

    /**
     * Sets a back arrow as the home-as-up indicator; tapping it reaches onOptionsItemSelected as
     * android.R.id.home.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.permiss);
    }

    /**
     * Does something only on API 23 or later, and a missing settings screen is ignored.
     */
    public void openBatterySettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                context.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    public void setSubtitle(String subtitle) {
    }

    @SuppressLint("CommitPrefEdits")
    protected void saveStartPermis(boolean startPermisGranted) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("startpermis", startPermisGranted);
        editor.commit();
    }

    // Updates the button states; returns whether phone, notification listener and overlay access are granted
    public boolean checkPermissions() {
        // When READ_CONTACTS is granted, a device below API 21 gets a solid green background,
        // while newer ones keep the button's background and tint it with a MULTIPLY colour filter.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)

                contactsButton.setBackgroundColor(Color.GREEN);

            else
                contactsButton.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
            contactsButton.setText(R.string.Frg_permission1);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                contactsButton.getBackground().setColorFilter(getResources().getColor(R.color.button_material_light), PorterDuff.Mode.MULTIPLY);
            contactsButton.setText(R.string.Frg_permission2);
        }


        // perm2 starts true and is cleared only when READ_PHONE_STATE is missing, so it is checked
        // on every API level.
        boolean perm2 = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)

                phoneButton.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);

            else
                phoneButton.setBackgroundColor(Color.GREEN);
            phoneButton.setText(R.string.Frg_permission1);

        } else {
            phoneButton.getBackground().setColorFilter(getResources().getColor(R.color.button_material_light), PorterDuff.Mode.MULTIPLY);
            phoneButton.setText(R.string.Frg_permission2);
            perm2 = false;
        }

        // Do Not Disturb policy access exists from API 23. Its button is updated here but does not
        // count toward the returned result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.isNotificationPolicyAccessGranted()) {
                policyButton.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                policyButton.setText(R.string.Frg_permission1);
            } else {
                policyButton.getBackground().setColorFilter(getResources().getColor(R.color.button_material_light), PorterDuff.Mode.MULTIPLY);
                policyButton.setText(R.string.Frg_permission2);
            }
        }
        // perm3 stays false below API 21, so on those versions the method returns false.
        boolean perm3 = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.laynotifacess).setVisibility(View.VISIBLE);

            String enabledListeners = Settings.Secure.getString(this.getContentResolver(), "enabled_notification_listeners");
            // flattenToString produces the same "package/class" form that the
            // enabled_notification_listeners setting holds.
            String listener = new ComponentName(this, NLService.class).flattenToString();
            // A null setting counts as not granted. The test is a substring match on this app's
            // listener component.
            if ((enabledListeners != null) && (enabledListeners.contains(listener))) {

                notificationButton.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                notificationButton.setText(R.string.Frg_permission1);
                perm3 = true;
            } else {
                notificationButton.getBackground().setColorFilter(getResources().getColor(R.color.button_material_light), PorterDuff.Mode.MULTIPLY);
                notificationButton.setText(R.string.Frg_permission2);
            }
        }

        // perm4 stays false below API 23, so on those versions the method returns false whatever
        // else is granted.
        boolean perm4 = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById(R.id.drawer).setVisibility(View.VISIBLE);

            if (Settings.canDrawOverlays(Frg_permission.this)) {
                overlayButton.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                overlayButton.setText(R.string.Frg_permission1);
                perm4 = true;
            } else {
                overlayButton.getBackground().setColorFilter(getResources().getColor(R.color.button_material_light), PorterDuff.Mode.MULTIPLY);
                overlayButton.setText(R.string.Frg_permission2);
            }
            // The battery optimisation exemption is shown next to the overlay access but does not
            // affect the result.
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                batteryButton.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                batteryButton.setText(R.string.Frg_permission1);
            } else {
                batteryButton.getBackground().setColorFilter(getResources().getColor(R.color.button_material_light), PorterDuff.Mode.MULTIPLY);
                batteryButton.setText(R.string.Frg_permission2);
            }
        }

        // The match is case-insensitive, so "Xiaomi" and "XIAOMI" both reveal the autostart row.
        // That row is only ever made visible here, never hidden.
        String manufacturer = android.os.Build.MANUFACTURER;
        boolean perm5x = manufacturer.equalsIgnoreCase("xiaomi") | manufacturer.equalsIgnoreCase("oppo") | manufacturer.equalsIgnoreCase("vivo") | manufacturer.equalsIgnoreCase("huawei");
        if (perm5x) findViewById(R.id.laylinxiaomi).setVisibility(View.VISIBLE);

        // Example: phone state granted and listener enabled but no overlay access gives true &
        // true & false, so the result is false.
        return perm2 & perm3 & perm4;
    }


    /**
     * Targets the autostart manager activity of Xiaomi, Oppo, Vivo or Huawei by explicit
     * component. The intent is started only when queryIntentActivities finds a match, so if that
     * screen is absent on the device nothing happens. Any exception is swallowed.
     */
    public void openAutostartSettings() {
        try {
            Intent intent = new Intent();
            String manufacturer = Build.MANUFACTURER;
            if ("xiaomi".equalsIgnoreCase(manufacturer))
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            else if ("oppo".equalsIgnoreCase(manufacturer))
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            else if ("vivo".equalsIgnoreCase(manufacturer))
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            else if ("huawei".equalsIgnoreCase(manufacturer))
                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));

            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                startActivity(intent);
            }
        } catch (Exception e) {

        }
    }

    public void openOverlaySettings() {

        try {
            // The package: URI opens the overlay permission page for this app directly rather than
            // the full list.
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getPackageName())));
        } catch (Exception e) {
        }
    }

    public void openPolicySettings() {

        try {
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
        } catch (Exception e) {
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void openNotificationListenerSettings() {

        try {
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        } catch (Exception e) {
        }
    }

    /**
     * Each button id maps to its request or settings screen. The outcome is picked up by onResume
     * when the user comes back.
     */
    @Override
    public void onClick(View button) {
        switch (button.getId()) {
            case R.id.button90:
                requestContactsPermission();
                break;
            case R.id.button91:
                requestPhonePermissions();
                break;
            case R.id.button92:
                openOverlaySettings();
                break;
            case R.id.button93:
                openBatterySettings(this);
                break;
            case R.id.button94:
                openAutostartSettings();
                break;
            case R.id.button194:
                openPolicySettings();
                break;
            case R.id.button96:
                openNotificationListenerSettings();
                break;
            case R.id.button97:
                try {
                    // Opens this app's system details page, where the user can change any
                    // permission by hand.
                    Intent goToSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.fromParts("package", this.getPackageName(), null));
                    goToSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(goToSettings);
                } catch (Exception e) {
                }
                break;
        }
    }

    /**
     * Every button must be found here before the first onResume, because checkPermissions uses
     * each of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frg_table);
        contactsButton = this.findViewById(R.id.button90);
        phoneButton = this.findViewById(R.id.button91);
        overlayButton = this.findViewById(R.id.button92);
        batteryButton = this.findViewById(R.id.button93);
        autostartButton = this.findViewById(R.id.button94);
        notificationButton = this.findViewById(R.id.button96);
        detailsButton = this.findViewById(R.id.button97);
        policyButton = this.findViewById(R.id.button194);
        contactsButton.setOnClickListener(this);
        policyButton.setOnClickListener(this);
        phoneButton.setOnClickListener(this);
        overlayButton.setOnClickListener(this);
        batteryButton.setOnClickListener(this);
        autostartButton.setOnClickListener(this);
        notificationButton.setOnClickListener(this);
        detailsButton.setOnClickListener(this);

        // The battery saver and overlay rows are revealed from API 23, before checkPermissions
        // first runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) findViewById(R.id.saver).setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) findViewById(R.id.drawer).setVisibility(View.VISIBLE);
        setupActionBar();
        loadStartPermis();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menuper, menu);
        return true;
    }

    @Override
    protected void onDestroy() {

        // From API 28, when MainActivity.restartAfterPermissions is set, a restart toast is shown
        // and the process exits 2 seconds later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            if (MainActivity.restartAfterPermissions) {
                Toast.makeText(this, "Permission granted \n Restart app", Toast.LENGTH_LONG).show();
                // The Handler is bound to the main thread's looper, so the exit runs there 2000 ms
                // later, giving the toast time to appear. System.exit ends the whole process, not
                // just this activity.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        System.exit(0);
                    }
                }, 2000);
            }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity and then falls through to the else branch, so super's result
        // is returned. The close action clears the local flag, sets
        // MainActivity.permissionsClosed, finishes, and reports the item as handled.
        boolean r1 = false;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
        }
        if (id == R.id.action_close) {
            startPermisGranted = false;
            MainActivity.permissionsClosed = true;
            finish();
            r1 = true;
        } else
            r1 = super.onOptionsItemSelected(item);
        return r1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Granted or denied, onResume is called straight away so the buttons and the saved
        // "startpermis" refresh without waiting for the activity to resume. Other request codes
        // are ignored.
        switch (requestCode) {
            case permissionRequestCode: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    onResume();
                } else {
                    onResume();
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        // Runs after onCreate and after each return from a permission dialog or settings screen,
        // so the stored "startpermis" follows the latest check.
        super.onResume();
        setSubtitle(getString(R.string.Frg_permission3));
        boolean allPermis = checkPermissions();
        saveStartPermis(allPermis);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestPhonePermissions() {
        // SDK_INT above LOLLIPOP_MR1 means API 23 or later, where runtime permissions exist; below
        // that nothing is requested.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // CALL_PHONE, ANSWER_PHONE_CALLS, READ_CALL_LOG and POST_NOTIFICATIONS are requested
            // together with READ_PHONE_STATE, but checkPermissions only inspects READ_PHONE_STATE.
            String[] arrayOfString = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_CALL_LOG, Manifest.permission.POST_NOTIFICATIONS};
            // All five permissions go in one request under permissionRequestCode, so a single
            // onRequestPermissionsResult call reports them.
            requestPermissions(arrayOfString, permissionRequestCode);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestContactsPermission() {
        // Uses the same API 23 threshold as requestPhonePermissions; on older versions nothing is
        // requested.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, permissionRequestCode);
    }

}
