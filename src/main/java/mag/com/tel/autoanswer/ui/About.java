/*
 * Shows the about screen: a bundled privacy policy, a website link, a developer e-mail link and a
 * rating bar whose value persists in default shared preferences under "app_rating". onCreateView
 * wires the three text links to onClick, restores the saved rating into the bar, reads
 * "batt_time_up" into batteryTime, and only then attaches the rating listener. The static rating
 * field mirrors the last saved value, so the listener acts only when the stars really change. A
 * changed rating opens either a feedback e-mail chooser or the market page, and the new value is
 * then saved.
 */
package mag.com.tel.autoanswer.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import mag.com.tel.autoanswer.R;

public class About extends Fragment implements View.OnClickListener {
    /**
     * Last saved rating, static and so shared by every About instance. loadRating sets it from
     * preferences, and the listener compares against it and then updates it.
     */
    static public float rating = 0;
    int batteryTime;
    private RatingBar ratingBar;

    /**
     * Reads "batt_time_up" from default shared preferences and returns 0 when the key was never
     * written.
     */
    private int loadBatteryTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("batt_time_up", 0);
    }

    /**
     * The dialog content is a WebView inflated from dialog_web that loads the privacy policy HTML
     * bundled in the app assets. The positive button exists only once the dialog is shown, which
     * is why its colours are set on the button taken from the result of show().
     */
    private void showPrivacyPolicy() {
        final WebView webView = (WebView) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_web, null);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(false);
        webView.loadUrl("file:///android_asset/privacy_policy.html");

        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity(), R.style.Dialog);
        builder1.setTitle(R.string.setting1);

        builder1.setView(webView);
        builder1.setPositiveButton("OK", null);

        Button b = builder1.show().getButton(DialogInterface.BUTTON_POSITIVE);
        b.setTextColor(getResources().getColor(R.color.colorPrimary_Text));
        b.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Puts the saved rating (0 if none) into both the static field and the bar. It needs ratingBar
     * to be found first and runs before the listener is attached, so this setRating is not treated
     * as a user change.
     */
    private void loadRating(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        rating = prefs.getFloat("app_rating", 0);
        ratingBar.setRating(rating);
    }

    private void openMarket() {
        try {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("market://details?id=mag.com.tel.autoanswer"));
            startActivity(goToMarket);
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.message9, Toast.LENGTH_LONG).show();
        }
    }

    public void setupRatingListener() {
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Equal values are skipped, so setting the bar to the saved rating again does
                // nothing; only a real change launches an intent and is saved.
                if (rating != About.rating) {
                    // Low ratings open a feedback e-mail, higher ones open the store page
                    if (rating <= 3.0f) {
                        try {
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
                            // The subject carries the new value. For example, 2.5 stars makes
                            // String.valueOf give "2.5", which is placed after the word "rating".
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "\"Auto answer & callback\" rating " + String.valueOf(rating) + "\uD83C\uDF1F");
                            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sendrating));
                            startActivity(Intent.createChooser(emailIntent, "Send email..."));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        openMarket();
                    }
                    // The rating is saved whichever branch ran, even when the e-mail launch
                    // failed. This keeps the preferences and the static field in step with the
                    // bar.
                    saveRating(getActivity().getApplicationContext(), rating);
                    About.rating = rating;
                }
            }
        });
    }

    /**
     * commit() writes synchronously and blocks until the value is stored.
     */
    protected void saveRating(Context context, float rating) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("app_rating", rating);
        editor.commit();
    }

    @Override
    public void onClick(View v) {
        // Each link's action is chosen by the clicked view's id. Any failure, such as no app
        // handling the intent, is caught and printed so the fragment keeps running.
        try {
            int viewID = v.getId();
            if (viewID == R.id.textPolic) {
                try {
                    showPrivacyPolicy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (viewID == R.id.textWebSite) {
                try {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("http://developer.example/")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (viewID == R.id.textDevelop) {
                try {
                    try {
                        // ACTION_SENDTO with a mailto URI restricts the chooser to apps that send
                        // e-mail.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", "developer@mail.example", null));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "\"\t\nAuto answer & callback\"");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sendmail));
                        startActivity(Intent.createChooser(emailIntent, "Send email..."));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.about, container, false);
        rootView.findViewById(R.id.textPolic).setOnClickListener(this);
        rootView.findViewById(R.id.textWebSite).setOnClickListener(this);
        rootView.findViewById(R.id.textDevelop).setOnClickListener(this);
        ratingBar = rootView.findViewById(R.id.ratingBar);
        // Must come after ratingBar is assigned and before setupRatingListener, for the reasons
        // given on loadRating.
        loadRating(getActivity());
        batteryTime = loadBatteryTime(getActivity());
        setupRatingListener();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
