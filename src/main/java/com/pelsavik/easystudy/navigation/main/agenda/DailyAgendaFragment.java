/*
 * Shows today's study sessions in a list, or an empty message that changes to a vacation notice
 * when today falls in a vacation period. It also shows a banner ad unless access is granted, and a
 * swipeable card that offers to reorganize late sessions. The host activity and its Realm are
 * taken in onAttach and dropped in onDetach, and onResume fetches the Realm again if it is missing
 * or closed. onStart must build the card before loading the list and checking for late sessions,
 * because that check may reveal the card. The menu variant follows a flag that onResume reads from
 * the "chronometer" preferences.
 */
package com.pelsavik.easystudy.navigation.main.agenda;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.adapters.AgendaAdapter;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.CardSwipeHelper;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.helpers.TitleFragmentController;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.models.realm.VacationsModel;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.navigation.main.chronometer.MainChronometer;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.text.ParseException;
import java.util.Date;

public class DailyAgendaFragment extends Fragment implements TitleFragmentController {

    private RecyclerView recyclerView;
    private MainActivity mainActivity;
    private Realm realm;
    /**
     * Set true only when today has no sessions and today lies inside a vacation period, so the
     * late-session check in onStart is skipped only on vacation days.
     */
    private boolean hasNoSessions;

    private AdView adView;
    private CardView dismissCard;
    private View rootView;
    /**
     * Read in updateChronometerState; it decides which of the two agenda menus onCreateOptionsMenu
     * inflates.
     */
    boolean chronometerExists;

    public DailyAgendaFragment() {
        // Default empty constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // If the host is not a MainActivity, the cast throws and the exception is caught here,
            // leaving both fields unset.
            mainActivity = (MainActivity) context;
            realm = mainActivity.getRealm();
        } catch (final Exception e) {
            System.out.println("error!");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_main_agenda, container, false);
        adView = rootView.findViewById(R.id.fragment_agenda_ads);

        if (!AppUtils.isAccessGranted(mainActivity)) {
            loadAd();
        } else {
            adView.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        mainActivity = null;
        realm = null;
        super.onDetach();
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_daily_agenda);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The field is nulled in onDetach and the Realm may be closed by the activity, so a fresh
        // instance is taken and the list rebuilt; otherwise the adapter would keep the old Realm.
        if (realm == null || realm.isClosed()) {
            realm = mainActivity.getRealm();
            loadSessionList();
        }
        AnalyticsHelper.setCurrentScreen(mainActivity, "Main - Today");
        if (!AppUtils.isAccessGranted(mainActivity)) {
            loadAd();
        } else {
            adView.setVisibility(View.GONE);
        }
        updateChronometerState();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The card must be found and hidden first, because checkDelayedSessions may make it
        // visible. loadSessionList must run before the test below, since it sets hasNoSessions.
        setupSwipeDismissCard();
        loadSessionList();
        if (!hasNoSessions)
            checkDelayedSessions();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        int menuId = chronometerExists ? R.menu.menu_main_agenda_full : R.menu.menu_main_agenda;
        inflater.inflate(menuId, menu);
        AppUtils.tintMenu(mainActivity, menu, null);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.action_agenda_chronometer:
                mainActivity.setFabVisible(true);
                intent = new Intent(mainActivity, MainChronometer.class);
                break;
            case R.id.action_agenda_full:
                mainActivity.setFabVisible(true);
                intent = new Intent(mainActivity, MainAgendaFull.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Start the Intent
        mainActivity.startActivityForResult(intent, 100);
        // Called right after starting the activity so the slide animations apply to that
        // transition.
        mainActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        return true;
    }

    private void updateChronometerState() {
        chronometerExists = mainActivity.getSharedPreferences("chronometer", Context.MODE_PRIVATE).getBoolean("exists", false);
        // Forces onCreateOptionsMenu to run again so the inflated menu matches the flag just read.
        mainActivity.invalidateOptionsMenu();
    }

    private void checkDelayedSessions() {
        String today = DateUtils.getTodayString();
        String minDate;

        try {
            // The comparison date is one day after the stored minimum date, or today if parsing
            // fails. For example, if the minimum date is the 10th, the check is skipped on the
            // 11th unless the user came from setup.
            minDate = DateUtils.addDaysToString(DateUtils.getMinDateString(mainActivity), 1);
        } catch (ParseException e) {
            e.printStackTrace();
            minDate = DateUtils.getTodayString();
        }

        if (!today.equals(minDate) || mainActivity.cameFromSetup) {
            SharedPreferences preferences = mainActivity.getSharedPreferences("delayedSessions", Context.MODE_PRIVATE);
            // Get the date that was set on the preferences, if there isn't one, use the minimum date
            String prefsDate = preferences.getString("date", DateUtils.getMinDateString(mainActivity));
            Date lastDay = DateUtils.parseDate(prefsDate);

            // Check if there are late sessions
            RealmResults<StudySessionModel> lateSessions = realm.where(StudySessionModel.class)
                    .equalTo("time", 0)
                    .notEqualTo("subject.cycle", -1)
                    .lessThan("date", DateUtils.getToday())
                    .greaterThanOrEqualTo("date", lastDay)
                    .findAll();

            // lateSessions covers sessions with zero time whose subject cycle is not -1, dated
            // from lastDay up to, but not including, today. prefsDate is only written when the
            // card is dismissed, so after a dismissal only sessions from that day onward count.
            boolean dismissedToday = preferences.getBoolean("dismissedToday", false);

            // If the date stored on the preferences is not today, set dismissed to false to be able to
            // display the card again if needed
            if (!prefsDate.equals(today)) {
                // Example: the card was dismissed yesterday, so the stored date differs from
                // today. The flag is then cleared both locally and in storage, and the card can
                // appear again today.
                dismissedToday = false;
                preferences.edit().putBoolean("dismissedToday", false).apply();
            }

            // The card is only ever shown here, never hidden; it relies on setupSwipeDismissCard
            // having hidden it earlier in onStart.
            if (!lateSessions.isEmpty() && !dismissedToday) {
                dismissCard.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void loadSessionList() {
        // Get sessions for current day
        RealmList<StudySessionModel> sessionList = StudyPlanHelper.getSessionsForDate(realm, DateUtils.getToday(), false);

        recyclerView = rootView.findViewById(R.id.fragment_agenda_recycler_view);

        AgendaAdapter agendaAdapter;
        LinearLayoutManager linearLayoutManager;

        // Check if empty
        TextView noSessions = rootView.findViewById(R.id.fragment_agenda_empty);
        // Reset on every load so a previous vacation result does not carry over.
        hasNoSessions = false;

        if (sessionList.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            noSessions.setVisibility(View.VISIBLE);

            // Check vacations
            RealmList<VacationsModel> vacationsList = new RealmList<>();
            // All vacation periods are copied into an unmanaged list. The first period containing
            // today switches the empty text and sets the flag, and the loop stops there.
            vacationsList.addAll(realm.where(VacationsModel.class).findAll());
            for (VacationsModel period : vacationsList) {
                if (period.isDateWithinRange(DateUtils.getToday())) {
                    noSessions.setText(R.string.empty_sessions_vacations);
                    hasNoSessions = true;
                    break;
                }
            }
        } else {
            noSessions.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            linearLayoutManager = new LinearLayoutManager(rootView.getContext());
            // Create the adapter
            agendaAdapter = new AgendaAdapter(mainActivity, sessionList, realm);
            recyclerView.setAdapter(agendaAdapter);
            recyclerView.setLayoutManager(linearLayoutManager);
        }
    }

    private void setupSwipeDismissCard() {
        dismissCard = rootView.findViewById(R.id.swipe_dismiss_card);
        CardSwipeHelper.addSwipeDismiss(dismissCard);

        // Hidden on every start; checkDelayedSessions alone decides whether it reappears.
        dismissCard.setVisibility(View.GONE);

        TextView btnContinue = dismissCard.findViewById(R.id.swipe_dismiss_btn_continue);
        btnContinue.setOnClickListener(v -> {
            AlertDialog.Builder continueConfirm = new AlertDialog.Builder(mainActivity);
            continueConfirm.setTitle(getString(R.string.alert_warning))
                    .setMessage(getString(R.string.late_subject_card_confirm_message))
                    .setPositiveButton(R.string.go_on, (dialog, which) -> {
                        dialog.dismiss();
                        // Agenda entries are deleted before delayed sessions are reorganized, in
                        // this order.
                        StudyPlanHelper.deleteAllAgenda();
                        StudyPlanHelper.reorganizeDelayedSessions(mainActivity);
                    })
                    .setNegativeButton(R.string.action_cancel, (dialog, which) -> dialog.dismiss())
                    .create();

            AlertDialog alertDialog = continueConfirm.show();
            // getButton only returns the button after show(), so the colour is set on the shown
            // dialog.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.purple_blue));
        });

        TextView btnDismiss = dismissCard.findViewById(R.id.swipe_dismiss_btn_dismiss);
        btnDismiss.setOnClickListener(v -> {
            SharedPreferences preferences = mainActivity.getSharedPreferences("delayedSessions", Context.MODE_PRIVATE);
            // Edit the preferences to store the option to not display the card today and the current date
            preferences.edit().putBoolean("dismissedToday", true).apply();
            // Two separate edits are applied. The stored date becomes the lower bound of the
            // late-session query and lets tomorrow's check reset dismissedToday.
            preferences.edit().putString("date", DateUtils.getTodayString()).apply();
            dismissCard.setVisibility(View.GONE);
        });
    }
}
