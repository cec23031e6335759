/*
 * Exercises the settings tab, the about tab and the permission screen Frg_permission. It checks
 * preference writes, recreation in a chosen theme, links that start other activities, the rating
 * bar, and the permission buttons' colours and labels. open launches MainActivity and clicks a tab
 * view; the returned controller lets a test pause, resume and fetch the current activity after a
 * recreate. Permission states are set through Robolectric shadows before a screen is built. One
 * test changes the static Build.MANUFACTURER and restores it in a finally block.
 */
package mag.com.tel.autoanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import java.util.Arrays;

import mag.com.tel.autoanswer.ui.About;
import mag.com.tel.autoanswer.ui.Frg_permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(ProviderInstallingTestRunner.class)
public class SettingsScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests seed values here before starting an activity and read back what the screens wrote.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void resetWorkManager() throws Exception {
        WorkManagerReset.reset();
    }

    private ActivityController<MainActivity> open(int tab) {
        Launcher.grantStartPermissions();
        ActivityController<MainActivity> c = Launcher.start();
        c.get().findViewById(tab).performClick();
        Launcher.idle();
        return c;
    }

    private static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Returns the next started intent, or null when the click started nothing; the tests use
        // null to spot a link that was not followed.
        return shadowOf(a).getNextStartedActivity();
    }

    private static int attr(android.content.res.Resources.Theme theme, int attr) {
        TypedValue v = new TypedValue();
        // Resolving references means v.data holds the final colour, which can be compared with a
        // colour resource.
        theme.resolveAttribute(attr, v, true);
        return v.data;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Fails unless the intent is a chooser, then returns the intent it wraps.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void headsetSwitchIsSavedOnChangeAndPauseAndRestoredOnResume() {
        ActivityController<MainActivity> c = open(R.id.LayPanel3);
        SwitchCompat sw = c.get().findViewById(R.id.switch_headset);
        assertEquals("OFF", sw.getText().toString());
        sw.performClick();
        assertEquals("ON", sw.getText().toString());
        // The switch text follows its state, and the click writes switch_h at once.
        assertTrue(prefs.getBoolean("switch_h", false));
        prefs.edit().putBoolean("switch_h", false).commit();
        c.pause();
        // The key was cleared just before pausing, so this proves pause writes the switch state
        // back.
        assertTrue(prefs.getBoolean("switch_h", false));
        prefs.edit().putBoolean("switch_h", false).commit();
        c.resume();
        // Clearing it again before resume proves the switch is reloaded from the preference on
        // resume.
        assertFalse(sw.isChecked());
        assertEquals("OFF", sw.getText().toString());
    }

    @Test
    public void themeDialogSavesTheChoiceAndRecreatesInThatTheme() {
        prefs.edit().putInt("mytheme", 1).commit();
        ActivityController<MainActivity> c = open(R.id.LayPanel3);
        MainActivity main = c.get();
        // Stored theme 1 gives the light colorPrimary.
        assertEquals(app.getColor(R.color.light_primary), attr(main.getTheme(), R.attr.colorPrimary));
        main.findViewById(R.id.iconTheme).performClick();
        AlertDialog d = dialog();
        Button ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
        // The OK button starts disabled with another label.
        assertFalse(ok.isEnabled());
        assertEquals(main.getString(R.string.ads1), ok.getText().toString());
        assertEquals(app.getColor(R.color.light_primary), attr(d.getContext().getTheme(), R.attr.colorAccent));
        assertTrue(((RadioButton) d.findViewById(R.id.radiobattheme2)).isChecked());
        Launcher.idle();
        // It is enabled and labelled OK only after posted work runs.
        assertTrue(ok.isEnabled());
        assertEquals("OK", ok.getText().toString());
        d.findViewById(R.id.radiobattheme3).performClick();
        ok.performClick();
        Launcher.idle();
        // radiobattheme3 stores 2, so the stored index is one less than the button's suffix,
        // matching stored 1 with radiobattheme2 above.
        assertEquals(2, prefs.getInt("mytheme", -1));
        assertEquals(0, MainActivity.pageIndex);
        MainActivity again = c.get();
        assertNotSame(main, again);
        assertEquals(app.getColor(R.color.grey_primary), attr(again.getTheme(), R.attr.colorPrimary));
        // The activity was recreated: the controller returns a new instance in the grey theme,
        // pageIndex is 0 and the container holds the call list.
        assertTrue(again.getFragmentManager().findFragmentById(R.id.container) instanceof CallListFragment);
    }

    @Test
    public void privacyPolicyShowsTheBundledPageInTheThemedDialog() throws Exception {
        prefs.edit().putInt("mytheme", 3).commit();
        MainActivity main = open(R.id.LayPanel3).get();
        main.findViewById(R.id.textPolic).performClick();
        AlertDialog d = dialog();
        assertTrue(d.isShowing());
        // Stored theme 3 gives the dialog an accent of the blue primary colour.
        assertEquals(app.getColor(R.color.blue_primary), attr(d.getContext().getTheme(), R.attr.colorAccent));
        WebView web = d.findViewById(R.id.dialog_web);
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(web).getLastLoadedUrl());
        // Opening and closing the asset checks that the page the WebView loads is actually
        // bundled.
        app.getAssets().open("privacy_policy.html").close();
    }

    @Test
    public void settingsLinksOpenSiteMailAndPermissions() {
        MainActivity main = open(R.id.LayPanel3).get();
        Intent site = click(main, R.id.textWebSite);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://developer.example/", site.getDataString());
        // The developer link is a chooser wrapping a SEND intent with a single address in
        // EXTRA_EMAIL.
        Intent mail = chosen(click(main, R.id.textDevelop));
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Arrays.asList("developer@mail.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals(Frg_permission.class.getName(), click(main, R.id.textPermission).getComponent().getClassName());
        // With activity checks on, starting an intent that nothing resolves fails.
        shadowOf(app).checkActivities(true);
        // Both links return null here without the test failing, so they start nothing when no app
        // can open them.
        assertNull(click(main, R.id.textWebSite));
        assertNull(click(main, R.id.textDevelop));
    }

    @Test
    public void aboutPageShowsRatingAndOpensItsLinks() {
        prefs.edit().putFloat("app_rating", 2f).commit();
        MainActivity main = open(R.id.LayPanel5).get();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof About);
        RatingBar bar = main.findViewById(R.id.ratingBar);
        // The stored rating 2 is shown when the page opens.
        assertEquals(2f, bar.getRating(), 0f);
        main.findViewById(R.id.textPolic).performClick();
        WebView web = dialog().findViewById(R.id.dialog_web);
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("http://developer.example/", click(main, R.id.textWebSite).getDataString());
        Intent mail = chosen(click(main, R.id.textDevelop));
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("developer@mail.example", mail.getData().getSchemeSpecificPart());
        bar.setRating(3f);
        Intent feedback = chosen(shadowOf(main).getNextStartedActivity());
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        // A rating of 3 opens a SENDTO chooser for feedback and saves 3.
        assertEquals(3f, prefs.getFloat("app_rating", 0f), 0f);
        bar.setRating(5f);
        assertEquals("market://details?id=mag.com.tel.autoanswer", shadowOf(main).getNextStartedActivity().getDataString());
        // A rating of 5 opens this package's store page and saves 5.
        assertEquals(5f, prefs.getFloat("app_rating", 0f), 0f);
    }

    @Test
    public void aboutHighRatingWithoutStoreShowsToast() {
        MainActivity main = open(R.id.LayPanel5).get();
        shadowOf(app).checkActivities(true);
        ((RatingBar) main.findViewById(R.id.ratingBar)).setRating(4f);
        // With no store to open, a rating of 4 shows a toast instead, and 4 is still saved.
        assertEquals(main.getString(R.string.message9), ShadowToast.getTextOfLatestToast());
        assertEquals(4f, prefs.getFloat("app_rating", 0f), 0f);
    }

    private static Intent toPermissions() {
        // Started without the start permissions, MainActivity sends the user to Frg_permission;
        // that intent is returned so the screen can be built from it.
        Intent go = shadowOf(Launcher.start().get()).getNextStartedActivity();
        assertEquals(Frg_permission.class.getName(), go.getComponent().getClassName());
        return go;
    }

    private static Frg_permission permissionScreen(Intent go) {
        return Robolectric.buildActivity(Frg_permission.class, go).setup().get();
    }

    private static void assertState(Activity a, int id, boolean granted) {
        Button b = a.findViewById(id);
        int color = granted ? Color.GREEN : a.getColor(R.color.button_material_light);
        // A granted button's first background layer is tinted green with MULTIPLY, otherwise with
        // button_material_light, and its label is one of two strings.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY), ((LayerDrawable) b.getBackground()).getDrawable(0).getColorFilter());
        assertEquals(a.getString(granted ? R.string.Frg_permission1 : R.string.Frg_permission2), b.getText().toString());
    }

    @Test
    public void permissionScreenShowsAccessAndOpensItsSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        // Phone state, overlay and battery optimisation are granted in advance, so buttons 91 to
        // 93 start granted and 90, 194 and 96 do not.
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ActivityController<Frg_permission> c = Robolectric.buildActivity(Frg_permission.class, toPermissions()).setup();
        Frg_permission p = c.get();
        assertState(p, R.id.button90, false);
        assertState(p, R.id.button91, true);
        assertState(p, R.id.button92, true);
        assertState(p, R.id.button93, true);
        assertState(p, R.id.button194, false);
        assertState(p, R.id.button96, false);
        // startpermis is false while some access is still missing.
        assertFalse(prefs.getBoolean("startpermis", true));

        p.findViewById(R.id.button90).performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(p).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS), Arrays.asList(req.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The result callback is called by hand after granting, and button 90 then shows as
        // granted.
        p.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {0});
        assertState(p, R.id.button90, true);
        p.findViewById(R.id.button91).performClick();
        // Button 91 asks for five permissions in one request.
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_CALL_LOG, Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(p).getLastRequestedPermission().requestedPermissions));

        Intent overlay = click(p, R.id.button92);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, click(p, R.id.button93).getAction());
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, click(p, R.id.button194).getAction());
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, click(p, R.id.button96).getAction());
        // The remaining buttons only open system settings screens, two of them for this package.
        Intent details = click(p, R.id.button97);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());

        shadowOf(app.getSystemService(android.app.NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NLService.class.getName());
        // Policy access and the listener entry for NLService are now set, and pause and resume
        // refresh the buttons.
        c.pause().resume();
        assertState(p, R.id.button194, true);
        assertState(p, R.id.button96, true);
        // With every access granted, startpermis becomes true.
        assertTrue(prefs.getBoolean("startpermis", false));
    }

    @Test
    public void autostartRowShowsOnlyForTheNamedMakers() {
        // Kept so the finally block can restore the static field for later tests.
        String maker = Build.MANUFACTURER;
        Intent go = toPermissions();
        try {
            // With the default maker the autostart row is hidden.
            assertEquals(View.GONE, permissionScreen(go).findViewById(R.id.laylinxiaomi).getVisibility());
            for (String m : new String[] {"Xiaomi", "oppo", "VIVO", "huawei"}) {
                ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", m);
                // Each of the four names, in the letter case given here, shows the row.
                assertEquals(m, View.VISIBLE, permissionScreen(go).findViewById(R.id.laylinxiaomi).getVisibility());
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        }
    }

    @Test
    public void permissionMenuCloseAndBackArrowFinish() {
        Intent go = toPermissions();
        Frg_permission p = permissionScreen(go);
        assertTrue(shadowOf(p).clickMenuItem(R.id.action_close));
        // The close menu item finishes the screen.
        assertTrue(p.isFinishing());
        // A fresh screen is needed because the first one is already finishing.
        p = permissionScreen(go);
        shadowOf(p).clickMenuItem(android.R.id.home);
        // The home arrow finishes the screen too.
        assertTrue(p.isFinishing());
    }
}
