/*
 * The goals page of MainActivity: lists the goals of one chosen day with GoalsAdapter, over
 * GoalUtils.getGoalsForDate. The arrows move the day back and forward and tapping the date opens a
 * date picker. The day starts as today and the list is reloaded on every resume, so goals added,
 * edited or archived on other screens show when the user comes back. New goals are added through
 * addGoal, which the host calls from its floating action button; the menu opens the archived goals.
 */
package com.pelsavik.easystudy.navigation.main.goals;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.adapters.GoalsAdapter;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.helpers.TitleFragmentController;
import com.pelsavik.easystudy.models.realm.GoalModel;
import com.pelsavik.easystudy.navigation.main.MainActivity;

import io.realm.RealmList;

import java.util.Calendar;
import java.util.Date;

public class GoalsFragment extends Fragment implements TitleFragmentController {

    private MainActivity activity;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private TextView dateText;
    private GoalsAdapter adapter;

    /**
     * The chosen day at midnight; getGoalsForDate compares it with the goals' dates.
     */
    private Date date;

    public GoalsFragment() {
        // Default empty constructor
    }

    @Override
    public String getTitle() {
        return getString(R.string.goals_page_title);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_main_goals, container, false);

        date = DateUtils.getToday();

        recyclerView = rootView.findViewById(R.id.goals_recycler_view);
        emptyView = rootView.findViewById(R.id.goals_empty);
        dateText = rootView.findViewById(R.id.goals_date_text);
        ImageView backButton = rootView.findViewById(R.id.goals_date_back);
        ImageView forwardButton = rootView.findViewById(R.id.goals_date_forward);

        // The adapter opens the goal screens with startActivityForResult, so it gets the Activity.
        adapter = new GoalsAdapter(getActivity(), new RealmList<GoalModel>(), date);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        backButton.setOnClickListener(v -> setDate(DateUtils.addDays(date, -1)));
        forwardButton.setOnClickListener(v -> setDate(DateUtils.addDays(date, 1)));
        dateText.setOnClickListener(v -> showDatePicker());

        return rootView;
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main_goals, menu);
        AppUtils.tintMenu(activity, menu, null);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_goals_archived) {
            Intent intent = new Intent(activity, MainGoalsArchived.class);
            activity.startActivityForResult(intent, 300);
            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.setCurrentScreen(activity, "Main - Goals");
        activity.setFabVisible(true);
        loadGoals();
    }

    /**
     * Called by the host's floating action button on this page: the user picks the kind of goal
     * and its add screen opens. These are the only places that open the add screens in add mode.
     */
    public void addGoal() {
        final CharSequence[] items = {getString(R.string.goals_add_objective), getString(R.string.goals_add_periodic)};

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(R.string.goals_add_title);
        dialog.setItems(items, (d, which) -> {
            Intent intent = new Intent(activity, which == 0 ? MainGoalsAddObjectiveGoal.class : MainGoalsAddPeriodicGoal.class);
            activity.startActivityForResult(intent, 300);
            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        });
        dialog.show();
    }

    private void showDatePicker() {
        Calendar calendar = DateUtils.toCalendar(date);

        DatePickerDialog dialog = new DatePickerDialog(activity, (view, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            picked.set(year, month, day);
            setDate(picked.getTime());
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        dialog.show();
    }

    private void setDate(Date newDate) {
        date = DateUtils.startOfDay(newDate);
        loadGoals();
    }

    /**
     * Shows the chosen day and reloads its goals; the list gives way to the empty text when the
     * day has no goals.
     */
    private void loadGoals() {
        dateText.setText(DateUtils.formatShortLocalDate(date));
        adapter.setDate(date);

        if (adapter.getItemCount() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }
}
