/*
 * Weekday chooser dialog: it builds one DayModel per weekday, shows them in a grid whose column
 * count is fitted to the measured width, and on confirm hands the full list of days to the host's
 * onDaysSelected. The host must implement ResultDayDialogListener, which onAttach checks. When
 * created through newInstanceWithId for a subject that uses the weekday cycle, that subject's
 * saved days replace the unchecked defaults, so the grid opens with its previous choice.
 */
package com.pelsavik.easystudy.navigation.main.subjects.subject;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.adapters.DayChooserAdapter;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.helpers.ResultDayDialogListener;
import com.pelsavik.easystudy.models.realm.DayModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

public class CycleDayDialog extends DialogFragment implements View.OnClickListener {

    private ResultDayDialogListener dayListener;
    private String subjectId;
    private Button concludeButton;
    private RecyclerView dayRecyclerView;
    /**
     * Unmanaged RealmList that every confirm clears and refills, so the list handed to the
     * listener reflects the latest grid state.
     */
    private RealmList<DayModel> selectedDays;

    private void setupDays(View v) {
        selectedDays = new RealmList<>();
        List<String> weekNames = DateUtils.getWeekdays(v.getContext());
        List<String> weekShortNames = DateUtils.getShortWeekdays(v.getContext());
        List<DayModel> dayModels = new ArrayList<>();

        // Day numbers are 1-based positions in the weekday list, e.g. the first name gets 1 and
        // the seventh gets 7, and every day starts unchecked.
        for (int i = 0; i < weekNames.size(); i++) {
            DayModel dayModel = new DayModel(weekNames.get(i), weekShortNames.get(i), i + 1, false);
            dayModels.add(dayModel);
        }

        //Check to see if we're editing a subject
        if (!TextUtils.isEmpty(subjectId)) {
            Realm realm = Realm.getDefaultInstance();
            SubjectModel subject = realm.where(SubjectModel.class)
                    .equalTo("id", subjectId)
                    .findFirst();

            //Weekdays cycle
            if (subject.getCycle() == -1) {
                // copyFromRealm returns detached objects, so toggling days in the grid does not
                // write to the database.
                dayModels = realm.copyFromRealm(subject.getDays());
            }
            realm.close();
        }

        dayRecyclerView = v.findViewById(R.id.day_chooser_recycler_view);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(v.getContext(), 4);
        DayChooserAdapter dayChooserAdapter = new DayChooserAdapter(v.getContext(), dayModels, this);

        dayRecyclerView.setLayoutManager(gridLayoutManager);
        dayRecyclerView.setAdapter(dayChooserAdapter);

        dayRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removes itself first so the span is computed only once, after the first
                        // layout pass has given a real width.
                        dayRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        //Get the width
                        int width = dayRecyclerView.getMeasuredWidth();
                        float itemMinWidth = 15 + getActivity().getResources().getDimension(R.dimen.rounded_btn);
                        // Each column needs the rounded_btn dimension plus 15 pixels; e.g. a width
                        // of 720 with a 45 pixel button gives floor(720 / 60) = 12 columns.
                        int finalSpan = (int) Math.floor(width / itemMinWidth);

                        //Update our span count
                        gridLayoutManager.setSpanCount(finalSpan);

                        //Layout
                        gridLayoutManager.requestLayout();
                    }
                }
        );

        concludeButton = v.findViewById(R.id.day_chooser_concluded_btn);
        concludeButton.setOnClickListener(view -> {
            selectedDays.clear();
            boolean atLeastOne = false;
            // Every day, checked or not, goes into the list, so the listener has to read isChecked
            // to know which were picked.
            for (int i = 0; i < dayRecyclerView.getAdapter().getItemCount(); i++) {
                DayModel day = ((DayChooserAdapter) dayRecyclerView.getAdapter()).getDay(i);
                selectedDays.add(day);
                if (day.isChecked()) atLeastOne = true;
            }

            // The dialog stays open and shows a toast until at least one day is checked.
            if (atLeastOne) {
                getDayListener().onDaysSelected(selectedDays);
                getDialog().dismiss();
            } else {
                Toast.makeText(view.getContext(), getString(R.string.general_message_need_to_select), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Method for instancing this dialog
     *
     * @return Instance
     */

    public static CycleDayDialog newInstance() {
        return new CycleDayDialog();
    }

    /**
     * Same method as above, but pass the subjectId as an argument
     *
     * @param subjectId Subject id on argument
     *
     * @return Instance
     */

    public static CycleDayDialog newInstanceWithId(String subjectId) {
        CycleDayDialog cycleDayDialog = new CycleDayDialog();

        Bundle bundle = new Bundle();
        // Stored under "id", the key onCreateView reads back into subjectId.
        bundle.putString("id", subjectId);

        cycleDayDialog.setArguments(bundle);

        return cycleDayDialog;
    }

    public ResultDayDialogListener getDayListener() {
        return dayListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            dayListener = (ResultDayDialogListener) context;
        } catch (ClassCastException classCastException) {
            throw new ClassCastException(context.toString() + " must implement ResultCycleDayListener");
        }
    }

    @Override
    public void onClick(View view) {

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the custom view
        View v = inflater.inflate(R.layout.dialog_subject_cycle_page_two, container, false);

        getDialog().setCanceledOnTouchOutside(true);

        //Check for received arguments
        if (getArguments() != null) subjectId = getArguments().getString("id");

        setupDays(v);

        return v;
    }

    @Override
    public void onDetach() {
        dayListener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
