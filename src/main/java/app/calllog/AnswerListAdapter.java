/*
 * Binds a list of BlockRule entries to rows of R.layout.adapter, showing each rule's number, name
 * and delay, plus one icon per enabled action, and opens the options dialog of the static
 * CallListFragment when a row is tapped. getView stores the row position as the checkbox tag, and
 * the row's click listener reads that tag back to find the rule, so the two depend on each other.
 * Items must be BlockRule instances, since getEntry casts them.
 */
package app.calllog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import mag.com.tel.autoanswer.CallListFragment;
import mag.com.tel.autoanswer.R;

/**
 * Adapter for the list of answer rules, sets listeners for the active entry
 *
 * @see BlockRule ;
 */
public class AnswerListAdapter extends BaseAdapter {
    /**
     * Reassigned on every getView call, so it refers to the checkbox of the row bound most
     * recently, not to any particular rule.
     */
    CheckBox answerCheckBox;
    Context context;
    private final int typeZero = 0;
    private final int typeOne = 1;
    private final int typeThree = 3;
    ArrayList items;
    LayoutInflater inflater;
    LinearLayout answerLayout;
    /**
     * Shared by every adapter instance and never set here; it must be assigned before a row is
     * tapped, because the click listener dereferences it.
     */
    public static CallListFragment fragment;
    public AnswerListAdapter(Context _context, ArrayList _items) {
        context = _context;
        items = _items;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    private BlockRule getEntry(int position) {
        return (BlockRule) this.getItem(position);
    }

    public Boolean checkedState = false;

    public View getView(int position, View convertView, ViewGroup parent) {

        // This a new view we inflate the new layout
        boolean[] answer = new boolean[3];
        // Reuses a recycled row when the list supplies one, so every view below must be reset for
        // this position rather than assumed empty.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter, parent, false);
        }
        BlockRule ent = getEntry(position);

        CheckBox cb = convertView.findViewById(R.id.check_answer);
        String numberStr = ent.number.trim();

        // Three fixed placeholder numbers are shown as localized labels instead of digits; any
        // other number is shown as stored, after trimming.
        if (numberStr.equals("000000001")) {
            numberStr = context.getString(R.string.s5);
        } else if (numberStr.equals("000000002")) {
            numberStr = context.getString(R.string.st6);
        } else if (numberStr.equals("000000003")) {
            numberStr = context.getString(R.string.st7);
        }
        cb.setText(numberStr);
        // The position tag is what answerClickListener reads to find this row's rule.
        cb.setTag(Integer.valueOf(position));
        TextView txtmsg = convertView.findViewById(R.id.tvname);
        txtmsg.setText(ent.name);
        TextView txtSound = convertView.findViewById(R.id.textSoundNumber);
        txtSound.setText(ent.delayInCall + " " + context.getString(R.string.delayincall));

        // Each action flag counts as enabled only when it is exactly 1, and any other value hides
        // its icon. Both branches set visibility because a recycled row may keep the previous
        // row's state.
        if (ent.answer == 1) {
            convertView.findViewById(R.id.imageAnswer).setVisibility(
                    View.VISIBLE);
        } else {
            convertView.findViewById(R.id.imageAnswer).setVisibility(
                    View.GONE);
        }

        if (ent.endCall == 1) {
            convertView.findViewById(R.id.imageEnd_call).setVisibility(
                    View.VISIBLE);
        } else {
            convertView.findViewById(R.id.imageEnd_call).setVisibility(
                    View.GONE);
        }

        if (ent.recall == 1) {
            convertView.findViewById(R.id.imageCallBack).setVisibility(
                    View.VISIBLE);
        } else {
            convertView.findViewById(R.id.imageCallBack).setVisibility(
                    View.GONE);
        }
        if (ent.speaker == 1) {
            convertView.findViewById(R.id.imageSpeaker).setVisibility(
                    View.VISIBLE);
        } else {
            convertView.findViewById(R.id.imageSpeaker).setVisibility(
                    View.GONE);
        }
        // appStart must not be null. The app icon shows only for a non-empty appStart with answer,
        // end call or call back set. & and | always evaluate both sides.
        if (!ent.appStart.equals("") & (ent.answer == 1 | ent.endCall == 1 | ent.recall == 1)) {
            convertView.findViewById(R.id.image_app_android).setVisibility(
                    View.VISIBLE);
        } else {
            convertView.findViewById(R.id.image_app_android).setVisibility(
                    View.GONE);
        }
        ProgressBar levelGong = convertView.findViewById(R.id.levelgong);
        // The bar reuses the delay value as its progress, so a delay of 5 fills 5 units of the
        // bar's maximum.
        levelGong.setProgress(ent.delayInCall);

        // Handle buttons and add onClickListeners
        answerLayout = convertView.findViewById(R.id.adapter_asw);
        answerLayout.setOnClickListener(answerClickListener);

        answerCheckBox = convertView.findViewById(R.id.check_answer);
        answerCheckBox.setTag(Integer.valueOf(position));

            checkedState = false;
        answer[0] = (ent.endCall == 1);
        answer[1] = (ent.answer == 1);
        answer[2] = (ent.recall == 1);

        // The box is checked when end call, answer or recall is enabled; a speaker-only rule, for
        // example, shows unchecked.
        answerCheckBox.setChecked(answer[0] | answer[1] | answer[2]);

            checkedState = true;
            return convertView;
    }
    private View.OnClickListener checkClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            checkedState = true;
            answerCheckBox.setChecked(answerCheckBox.isChecked());
        }
    };
    private View.OnClickListener answerClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // The tapped view is the row layout, so the checkbox is looked up inside it to recover
            // the position stored by getView, and the rule's number is handed to the fragment
            // before its dialog opens.
            if (view.getId() == R.id.adapter_asw) {
                View cb = view.findViewById(R.id.check_answer);
                int position = (Integer) cb.getTag();
                fragment.number = getEntry(position).number;
                fragment.showOptionsDialog(fragment.getActivity());
            }
        }
    };
}
