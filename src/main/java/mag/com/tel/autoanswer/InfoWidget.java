/*
 * Shows the two saved switches on every placed home-screen widget. onUpdate and any other caller
 * of updateWidgets build one RemoteViews from the default shared preferences and push it to all
 * widget ids of this provider at once.
 */
package mag.com.tel.autoanswer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

/**
 * Home-screen widget: shows whether auto answer is on ("on_off") and the headset switch
 * ("switch_h").
 */
public class InfoWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context);
    }

    /**
     * Redraws every placed widget from the saved settings.
     */
    public static void updateWidgets(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_info);
        // The defaults are the main switch on and the headset switch off, so keys that were never
        // saved show ON and OFF.
        views.setTextViewText(R.id.widget_on_off, prefs.getBoolean("on_off", true) ? "ON" : "OFF");
        views.setTextViewText(R.id.widget_headset, prefs.getBoolean("switch_h", false) ? "ON" : "OFF");
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, InfoWidget.class)), views);
    }
}
