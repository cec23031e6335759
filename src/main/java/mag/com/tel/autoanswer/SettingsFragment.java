/*
 * Shows the settings screen: a headset switch persisted under "switch_h", links to the privacy
 * policy, the permissions screen, a website and a developer email, and a theme picker.
 * onCreateView inflates the layout into rootView, wires the five text views to onClick, and
 * restores the switch before attaching its listener; onPause and onResume save and restore it
 * again. The theme dialog reads "mytheme" through getThemePreference and keeps its OK button
 * disabled until an interstitial load reports back. It then saves the choice, may show the ad at
 * most once per five minutes, and recreates the activity.
 */
package mag.com.tel.autoanswer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import mag.com.tel.autoanswer.ui.Frg_permission;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Layout inflated in onCreateView; restoreHeadsetSwitch and saveHeadsetSwitch find the switch
     * through it, so neither may run before onCreateView.
     */
    View rootView;

    // Диалог смены темы
    private AlertDialog themeDialog = null;
    /**
     * Ad shown when the theme dialog is confirmed; showThemeDialog first sets it to a stub whose
     * methods do nothing, then the load callbacks replace it with the loaded ad or with null.
     */
    private InterstitialAd interstitialAd;
    /**
     * Filled from "myatheme" as a side effect of getThemePreference.
     */
    int alternateTheme;

    /**
     * When onAdLoaded delivers an ad, the theme dialog's OK button is re-enabled if the dialog exists.
     */
    InterstitialAdLoadCallback adCallback = new InterstitialAdLoadCallback() {

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            super.onAdFailedToLoad(adError);
        }

        @Override
        public void onAdLoaded(InterstitialAd ad) {
            super.onAdLoaded(ad);
            if (themeDialog != null) {
                themeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                themeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("OK");
            }
        }
    };
    private AdRequest adRequest = null;

    /**
     * Shows the bundled privacy policy page in a WebView inside a dialog styled to match the saved
     * theme; the OK button has a null listener, so pressing it just closes the dialog.
     */
    private void showPrivacyPolicy() {
        LayoutInflater flater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        @SuppressLint("InflateParams") View mView = flater.inflate(R.layout.dialog_web, null);
        WebView wvTour = mView.findViewById(R.id.dialog_web);
        wvTour.getSettings().setLoadWithOverviewMode(true);
        wvTour.getSettings().setSupportZoom(false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        wvTour.setLayoutParams(params);
        wvTour.loadUrl("file:///android_asset/privacy_policy.html");

        // Theme indexes 0 to 3 each pick a matching dialog style; any other value leaves 0, so the
        // builder falls back to its default dialog theme.
        int iStyle = 0;
        try {
            switch (getThemePreference(getActivity())) {
                case 0:
                    iStyle = R.style.BlackAirFulltDialog;
                    break;
                case 1:
                    iStyle = R.style.WaitAirFulltDialog;
                    break;
                case 2:
                    iStyle = R.style.GreaAirFulltDialog;
                    break;
                case 3:
                    iStyle = R.style.BlueAirFulltDialog;
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity(), iStyle)
                .setTitle(R.string.setting1)
                .setView(mView)
                .setPositiveButton("OK", null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Sets the headset switch from "switch_h", which defaults to off when the key is absent.
     */
    private void restoreHeadsetSwitch(Context context) {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        SwitchCompat Main_switch = rootView
                .findViewById(R.id.switch_headset);
        Main_switch.setChecked(mPref.getBoolean("switch_h", false));
    }

    /**
     * Returns the saved theme index from "mytheme", which is 0 when unset or when reading fails,
     * and also refreshes alternateTheme.
     */
    private int getThemePreference(Context context) {
        int retval = 0;
        try {
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            retval = sharedPreferences.getInt("mytheme", 0);
            alternateTheme = sharedPreferences.getInt("myatheme", 0);
        } catch (Exception ex) {
            ex.printStackTrace();
            retval = 0;
        }
        return retval;
    }

    /**
     * Starts an interstitial load and then builds the theme picker; the OK button shows the ads1
     * text and stays disabled until one of the load callbacks re-enables it, so it stays disabled
     * if neither callback fires.
     */
    public void showThemeDialog() {
        // реклама
        interstitialAd = new InterstitialAd() {
            @Override
            public ResponseInfo getResponseInfo() {
                return null;
            }

            @Override
            public void setFullScreenContentCallback(FullScreenContentCallback callback) {

            }

            @Override
            public void setImmersiveMode(boolean b) {

            }

            @Override
            public void show(Activity activity) {

            }
        };
        AdRequest adRequest = new AdRequest.Builder().build();
        // Both callbacks re-enable OK, so the dialog can be confirmed either way; onAdFailedToLoad
        // also clears interstitialAd so confirming shows nothing.
        InterstitialAd.load(getActivity(), getString(R.string.interstitial_id), adRequest, new InterstitialAdLoadCallback() {

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                interstitialAd = null;

                if (themeDialog != null) {
                    themeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    themeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("OK");
                }
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;

                if (themeDialog != null) {
                    themeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    themeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("OK");
                }
            }
        });

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        @SuppressLint("InflateParams") LinearLayout frameView = (LinearLayout) inflater.inflate(
                R.layout.lay_theme, null);

        // The four radio buttons map in order to theme indexes 0 to 3.
        final RadioButton radioTheme1 = frameView
                .findViewById(R.id.radiobattheme1);
        final RadioButton radioTheme2 = frameView
                .findViewById(R.id.radiobattheme2);
        final RadioButton radioTheme3 = frameView
                .findViewById(R.id.radiobattheme3);
        final RadioButton radioTheme4 = frameView
                .findViewById(R.id.radiobattheme4);

        // получим установки
        int mSound = getThemePreference(getActivity());
        // Publishes the current index on MainActivity before the dialog opens; an index outside 0
        // to 3 leaves every button unchecked.
        MainActivity.themeIndex = mSound;
        switch (mSound) {
            case 0:
                radioTheme1.setChecked(true);
                break;

            case 1:
                radioTheme2.setChecked(true);
                break;

            case 2:
                radioTheme3.setChecked(true);
                break;

            case 3:
                radioTheme4.setChecked(true);
                break;
        }
        // Uses the same index-to-style mapping as showPrivacyPolicy; reading the preference again
        // also refreshes alternateTheme.
        int iStyle = 0;
        try {
            switch (getThemePreference(getActivity())) {
                case 0:
                    iStyle = R.style.BlackAirFulltDialog;
                    break;
                case 1:
                    iStyle = R.style.WaitAirFulltDialog;
                    break;
                case 2:
                    iStyle = R.style.GreaAirFulltDialog;
                    break;
                case 3:
                    iStyle = R.style.BlueAirFulltDialog;
                    break;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The positive button gets a null listener here, and the real handler is installed on the
        // button after show(). A listener set that way replaces the dialog's own, so clicking OK
        // does not close the dialog by itself, and the handler calls dismiss.
        themeDialog = new AlertDialog.Builder(getActivity(), iStyle)
                .setTitle(R.string.theme)
                .setIcon(R.drawable.ic_theme)
                .setView(frameView)
                .setPositiveButton("OK", null)
                .show();
        if (themeDialog != null) {
            // Disabled so the choice cannot be confirmed while the ad load is still pending.
            themeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            themeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.ads1);
        }
        themeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each checked button saves its index in order, so if several were checked the
                // last one wins; with none checked, the saved theme is left unchanged.
                if (radioTheme1.isChecked()) {
                    saveTheme(getActivity(), 0);
                }
                if (radioTheme2.isChecked()) {
                    saveTheme(getActivity(), 1);
                }
                if (radioTheme3.isChecked()) {
                    saveTheme(getActivity(), 2);
                }
                if (radioTheme4.isChecked()) {
                    saveTheme(getActivity(), 3);
                }

                // запомним время рекламы
                long currentTimeMillis = System.currentTimeMillis();
                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                long adsTime = mPref.getLong("ads_time", 0L);
                // The first confirmation only stamps ads_time with the current time, so the gap
                // checked below is about zero and no ad is shown on that occasion.
                if (adsTime == 0L) {
                    SharedPreferences.Editor ed = mPref.edit();
                    adsTime = System.currentTimeMillis();
                    ed.putLong("ads_time", adsTime);
                    ed.apply();
                }
                // показываем рекламу не чаще одного раза в 5 минут
                if (currentTimeMillis - adsTime > 300000L) {
                    // Example: with ads_time at 1,000,000, a confirm at 1,400,000 gives a gap of
                    // 400,000 ms, which is over 300,000, so the stamp moves forward and the ad is
                    // shown; a confirm at 1,200,000 shows nothing and keeps the old stamp.
                    SharedPreferences.Editor ed = mPref.edit();
                    ed.putLong("ads_time", currentTimeMillis);
                    ed.apply();
                    // Null after a failed load; before any callback arrives, it is still the stub,
                    // whose show does nothing.
                    if (interstitialAd != null) {
                        interstitialAd.show(getActivity());
                    }
                }

                // After dismissing, onResume is called directly to reload the switch and rerun its
                // check. Then the first page is selected and the activity is recreated, and any
                // exception in those last steps, such as a null firstPanel, is caught and printed.
                themeDialog.dismiss();
                onResume();
                try {
                    MainActivity.pageIndex = 0;
                    LinearLayout lr = MainActivity.firstPanel;
                    lr.callOnClick();
                    getActivity().recreate();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Dispatches by view id with independent checks; the permission screen opens only on Android M
     * and later, which matches the row that onCreateView hides on older versions.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.textPolic) {
            showPrivacyPolicy();
        }
        if (v.getId() == R.id.iconTheme) {
            showThemeDialog();
        }
        if (v.getId() == R.id.textPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent i = new Intent(getActivity(), Frg_permission.class);
            startActivity(i);
        }
        if (v.getId() == R.id.textWebSite) {
            // Opens the site in any app that handles ACTION_VIEW; failures, such as no matching
            // app, are caught and printed.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://developer.example/"));
                startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (v.getId() == R.id.textDevelop) {
            try {
                // Builds an email with recipient, subject and body and lets the user pick an app;
                // the message/rfc822 type limits the chooser to apps that accept that type.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "Answer Callback V3.0");
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.sendmail));
                i.setType("message/rfc822");
                startActivity(Intent.createChooser(i, "Send email..."));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.frg_setting, container, false);

        // Below Android M there are no runtime permissions to show, so the permissions row is
        // hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LinearLayout laypermission = rootView.findViewById(R.id.layPermissions);
            laypermission.setVisibility(View.GONE);
        }

        TextView tx = rootView.findViewById(R.id.textPolic);
        tx.setOnClickListener(this);
        TextView tx1 = rootView.findViewById(R.id.textWebSite);
        tx1.setOnClickListener(this);
        TextView tx2 = rootView.findViewById(R.id.textDevelop);
        tx2.setOnClickListener(this);
        TextView tx3 = rootView.findViewById(R.id.iconTheme);
        tx3.setOnClickListener(this);

        TextView tx4 = rootView.findViewById(R.id.textPermission);
        tx4.setOnClickListener(this);

        final SwitchCompat headsetSwitch = rootView
                .findViewById(R.id.switch_headset);
        // Restoring before the listener is attached keeps this initial setChecked from saving or
        // updating widgets.
        restoreHeadsetSwitch(getActivity());
        headsetSwitch.setText(headsetSwitch.isChecked() ? "ON" : "OFF");
        headsetSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Each toggle relabels the switch, writes its state to "switch_h" at once
                        // and calls InfoWidget.updateWidgets.
                        headsetSwitch.setText(headsetSwitch.isChecked() ? "ON" : "OFF");
                        saveHeadsetSwitch(getActivity());
                        InfoWidget.updateWidgets(getActivity());
                    }
                });

        return rootView;
    }

    @Override
    public void onPause() {
        // Persists the switch state each time the fragment pauses.
        saveHeadsetSwitch(getActivity());
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restoring here fires the change listener only when the saved value differs from the
        // switch's current state, and that listener then saves the value and updates widgets.
        restoreHeadsetSwitch(getActivity());

        // без подписи разработчика в окне приложение закрывается
        try {
            // If the view is missing or the activity is gone, the exception is caught and the
            // process keeps running.
            TextView tx1 = getActivity().findViewById(R.id.textView11);
            if (!(tx1.getText().toString().indexOf("developer") >= 0)) {
                System.exit(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the switch state with commit(), which writes synchronously, unlike the apply() that
     * saveTheme uses.
     */
    protected void saveHeadsetSwitch(Context context) {
        SharedPreferences mPref = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = mPref.edit();
        SwitchCompat headsetSwitch = rootView
                .findViewById(R.id.switch_headset);
        ed.putBoolean("switch_h", headsetSwitch.isChecked());
        ed.commit();
    }

    /**
     * Stores the given int under "mytheme" as is; a value outside 0 to 3 would leave the radio
     * buttons unchecked and the dialogs on the default style.
     */
    protected void saveTheme(Context context, int mode) {
        try {
            SharedPreferences mPref = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor ed = mPref.edit();
            ed.putInt("mytheme", mode);
            ed.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
