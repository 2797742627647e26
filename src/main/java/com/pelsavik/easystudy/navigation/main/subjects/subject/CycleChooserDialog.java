/*
 * Review cycle picker for the subject add screen: radio buttons for once, twice, three times or
 * per weekday, plus a "read more" link that opens WebViewActivity. onAttach requires the host to
 * be ActivitySubjectAdd and to implement ResultCycleDayListener and PerWeekDayListener.
 * onCreateDialog then builds an AlertDialog from that activity, inflates the layout and wires it
 * in setupViews. A tap on a cycle radio reports the choice at once and dismisses; the per weekday
 * radio instead calls onWeekDaySelected on the host.
 */
package com.pelsavik.easystudy.navigation.main.subjects.subject;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.enums.ReviewCycle;
import com.pelsavik.easystudy.helpers.PerWeekDayListener;
import com.pelsavik.easystudy.helpers.ResultCycleDayListener;
import com.pelsavik.easystudy.navigation.WebViewActivity;

public class CycleChooserDialog extends DialogFragment implements View.OnClickListener {

    private ResultCycleDayListener cycleListener;
    private PerWeekDayListener perWeekListener;
    private TextView readMoreText;
    private RadioButton onceRadio, twiceRadio, threeTimesRadio, perWeekRadio;
    /**
     * Used as the AlertDialog context and inflater source; set in onAttach, which runs before
     * onCreateDialog.
     */
    private ActivitySubjectAdd addActivity;

    private void setupViews(View v) {
        readMoreText = v.findViewById(R.id.subject_cycle_read_more);
        onceRadio = v.findViewById(R.id.subject_cycle_once_radio);
        twiceRadio = v.findViewById(R.id.subject_cycle_twice_radio);
        threeTimesRadio = v.findViewById(R.id.subject_cycle_three_times_radio);
        perWeekRadio = v.findViewById(R.id.subject_cycle_per_week_day_radio);

        onceRadio.setOnClickListener(this);
        twiceRadio.setOnClickListener(this);
        threeTimesRadio.setOnClickListener(this);
        perWeekRadio.setOnClickListener(this);

        //Check if we received a cycle type so we know which radio button we should pick
        Bundle bundle = getArguments();
        // Preselects the radio for the "cycleType" argument using the subject's cycle codes: 1, 2,
        // 3, and -1 for per weekday. Any other value, including 0 when the key is missing, leaves
        // every radio unchecked.
        if (bundle != null) {
            //Get the cycle type integer
            int cycleInt = bundle.getInt("cycleType");
            switch (cycleInt) {
                case 1: //Cycle once
                    onceRadio.setChecked(true);
                    break;
                case 2: //Cycle twice
                    twiceRadio.setChecked(true);
                    break;
                case 3: //Cycle three times
                    threeTimesRadio.setChecked(true);
                    break;
                case -1: //Cycle week day
                    perWeekRadio.setChecked(true);
                    break;
            }
        }

        SpannableString readMore = new SpannableString(readMoreText.getText().toString().trim());
        ClickableSpan readMoreClick = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                //This is to remove the underline
                ds.setUnderlineText(false);
            }
        };
        // Only the tail of the trimmed text becomes clickable: from 11 characters before the end
        // up to, but not including, the last character, e.g. a 40 character text gets span 29 to
        // 39, so the string resource must put its link text in that position.
        readMore.setSpan(readMoreClick, readMore.length() - 11, readMore.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        readMoreText.setText(readMore);
        // LinkMovementMethod is what delivers taps to the ClickableSpan; the transparent highlight
        // color hides the tap highlight on the link.
        readMoreText.setMovementMethod(LinkMovementMethod.getInstance());
        readMoreText.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Method for dialog instancing
     *
     * @return Instance
     */

    public static CycleChooserDialog newInstance() {
        return new CycleChooserDialog();
    }

    public ResultCycleDayListener getCycleListener() {
        return this.cycleListener;
    }

    public PerWeekDayListener getPerWeekListener() {
        return perWeekListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // All three casts must succeed; any failure is rethrown as one ClassCastException
            // naming both listener interfaces.
            addActivity = (ActivitySubjectAdd) context;
            cycleListener = (ResultCycleDayListener) context;
            perWeekListener = (PerWeekDayListener) context;
        } catch (ClassCastException classCastException) {
            throw new ClassCastException(context.toString() + " must implement ResultCycleDayListener and PerWeekDayListener");
        }
    }

    @Override
    public void onClick(View v) {
        boolean dismiss = true;

        // Cycle radios report a ReviewCycle, the per weekday radio calls onWeekDaySelected, and
        // any other view id keeps the dialog open.
        switch (v.getId()) {
            case R.id.subject_cycle_once_radio:
                getCycleListener().onCycleDayResult(ReviewCycle.ONCE);
                break;
            case R.id.subject_cycle_twice_radio:
                getCycleListener().onCycleDayResult(ReviewCycle.TWICE);
                break;
            case R.id.subject_cycle_three_times_radio:
                getCycleListener().onCycleDayResult(ReviewCycle.THREE_TIMES);
                break;
            case R.id.subject_cycle_per_week_day_radio:
                getPerWeekListener().onWeekDaySelected();
                break;
            default:
                dismiss = false;
                break;
        }

        // The listener call comes first, so the host already holds the choice when the dialog
        // closes.
        if (dismiss) getDialog().dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        //Initialize our dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(addActivity)
                .setTitle(R.string.dialog_choose_cycle_title)
                .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss());

        LayoutInflater inflater = addActivity.getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_subject_cycle, null);
        setupViews(v);
        builder.setView(v);

        // The dialog shown is this AlertDialog, carrying the title, the cancel button and the
        // inflated cycle layout.
        return builder.create();
    }

    @Override
    public void onDetach() {
        // Both listeners are cleared so the fragment keeps no reference to the activity after
        // detaching.
        cycleListener = null;
        perWeekListener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
