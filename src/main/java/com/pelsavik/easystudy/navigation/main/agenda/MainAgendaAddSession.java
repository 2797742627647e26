package com.pelsavik.easystudy.navigation.main.agenda;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.StudyRealmQueries;
import com.pelsavik.easystudy.models.realm.AgendaModel;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.Date;

/**
 * Adds a study session on one agenda day ("agendaId", "agendaDate"): the user picks one of the
 * active subjects, the session is stored with its number among the subject's sessions and joins
 * that day's agenda. The caller (request 500) gets RESULT_OK with the intent it sent, which
 * carries the list "position" of the day.
 */
public class MainAgendaAddSession extends AppCompatActivity {

    private Realm realm;
    private String agendaId;
    private Date agendaDate;
    private RealmList<SubjectModel> subjects;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.agenda_title_add_session);
        }
    }

    private void bindViews() {
        TextView dateText = findViewById(R.id.agenda_add_session_date);
        dateText.setText(DateUtils.formatLongDate(agendaDate));

        subjects = StudyRealmQueries.getActiveSubjects();

        ListView subjectList = findViewById(R.id.agenda_add_session_list);
        subjectList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, AppUtils.subjectNames(subjects)));
        subjectList.setOnItemClickListener((parent, view, position, id) -> confirmAddSession(subjects.get(position)));
    }

    private void confirmAddSession(SubjectModel subject) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.agenda_title_add_session)
                .setMessage(getString(R.string.agenda_add_session_confirm, subject.getName(), DateUtils.formatLongDate(agendaDate)))
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    addSession(subject.getId());
                })
                .setNegativeButton(R.string.action_cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Stores the session (-99: its number follows the subject's earlier sessions and the later
     * ones move up by one) and adds it to the day's stored agenda.
     */
    private void addSession(String subjectId) {
        realm.executeTransaction(r -> {
            SubjectModel subject = r.where(SubjectModel.class).equalTo("id", subjectId).findFirst();
            StudySessionModel session = r.copyToRealm(new StudySessionModel(r, subject, agendaDate, -99));

            AgendaModel agenda = r.where(AgendaModel.class).equalTo("id", agendaId).findFirst();
            if (agenda != null) agenda.getStudySessions().add(session);
        });

        AnalyticsHelper.logEvent("session_added", "Session", "a study session was added to the agenda");

        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_agenda_add_session);

        realm = Realm.getDefaultInstance();

        agendaId = getIntent().getStringExtra("agendaId");
        agendaDate = (Date) getIntent().getSerializableExtra("agendaDate");

        setupToolbar();
        bindViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.setCurrentScreen(this, "Agenda - Add Session");
    }

    @Override
    protected void onDestroy() {
        if (realm != null) {
            realm.close();
        }
        realm = null;
        super.onDestroy();
    }
}
