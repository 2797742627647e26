package com.pelsavik.easystudy.goals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.navigation.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Walks the app's own joins between the goal screens and reads what they show. */
final class GoalScreens {

    private GoalScreens() {
    }

    /** The main screen with its goals page selected. */
    static MainActivity goalsPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.main_navigation)).setSelectedItemId(R.id.navigation_goals);
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The goals page list, laid out. */
    static RecyclerView goalsList(Activity main) {
        RecyclerView list = main.findViewById(R.id.goals_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The goal line (objective or remaining hours) of each row of the goals page. */
    static List<String> goalRows(Activity main) {
        RecyclerView list = goalsList(main);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.goals_item_subject_name)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.goals_item_goal_or_time)).getText());
        }
        return rows;
    }

    /** Taps the row of the goals page whose goal line reads {@code row} (as goalRows gives it). */
    static void openRow(Activity main, String row) {
        int index = goalRows(main).indexOf(row);
        goalsList(main).getChildAt(index).performClick();
    }

}
