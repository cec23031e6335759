/*
 * Supplies the rows of the app-picker list that Edit_blist shows inside a dialog, backed by an
 * array of Edit_blist.AppInfo. Each row shows the app's label and icon and stores its own position
 * as the view tag. Tapping a row writes that position into the static Edit_blist.selectedAppIndex
 * and dismisses the dialog; Edit_blist's dismiss listener then applies the choice.
 */
package mag.com.tel.autoanswer.listbase;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mag.com.tel.autoanswer.R;

public class AppListAdapter extends ArrayAdapter {
    private Context context;
    /**
     * The same array is handed to the superclass; getView indexes it directly by position.
     */
    public Edit_blist.AppInfo[] apps;

    public AppListAdapter(Context context, Edit_blist.AppInfo[] apps) {
        super(context, R.layout.list_app_layout, apps);
        this.context = context;
        this.apps = apps;
    }

    @Override
    public Edit_blist.AppInfo getItem(int position) {
        Log.v("Adapter", "getItem");
        return (Edit_blist.AppInfo) super.getItem(position);
    }

    /**
     * Delegates to ArrayAdapter.getPosition, which matches with equals. AppInfo does not override
     * equals, so the match is by reference, and the result is -1 when the object is not in the
     * array.
     */
    public int findPosition(Edit_blist.AppInfo object) {
        Log.v("Adapter", "getPosition "+String.valueOf(super.getPosition(object)));
        return super.getPosition(object);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Routes through findPosition. A non-AppInfo argument throws ClassCastException at the cast.
     */
    @Override
    public int getPosition(Object item) {
        return findPosition((Edit_blist.AppInfo) item);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, and the recycled view argument is not reused.
        View row = inflater.inflate(R.layout.adapter_install_layout, parent, false);
        // The click listener reads this tag back to learn which entry was tapped.
        row.setTag(Integer.valueOf(position));
        TextView label = row.findViewById(R.id.label);
        ImageView icon = row.findViewById(R.id.icon);

       label.setText(apps[position].label);
        Drawable d = apps[position].icon;
        if (d != null) {
            icon.setImageDrawable(d);
        } else {
            // A transparent image keeps the icon slot blank when the package had no loadable icon.
            icon.setImageResource(android.R.color.transparent);
        }

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (int) row.getTag();
                // Set before dismissing, so the dialog's dismiss listener sees the chosen index.
                Edit_blist.selectedAppIndex = pos;
                Edit_blist.dismissAppDialog();
                Log.v("Adapter", "getPosition "+ String.valueOf(pos)+" "+apps[pos].label);
            }
        });
        return row;
    }

}
