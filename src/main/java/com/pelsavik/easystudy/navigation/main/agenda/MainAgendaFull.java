package com.pelsavik.easystudy.navigation.main.agenda;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.adapters.FullAgendaAdapter;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.models.realm.AgendaModel;

import io.realm.RealmList;

/**
 * The full agenda: from today on, one header per day followed by that day's sessions and
 * reviews. Days are loaded a page at a time as the list is scrolled to its end.
 */
public class MainAgendaFull extends AppCompatActivity {

    /**
     * Number of agenda days read from the plan at a time.
     */
    private static final int PAGE_SIZE = 15;

    private RecyclerView recyclerView;
    private FullAgendaAdapter adapter;
    private RealmList<AgendaModel> agendas;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.agenda_title_full);
        }
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.agenda_full_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // At the end of the list the next days are appended.
                if (!recyclerView.canScrollVertically(1)) {
                    loadMoreAgendas();
                }
            }
        });
    }

    /**
     * Reads the agenda again from today, keeping at least as many days as were shown.
     */
    private void loadAgendas() {
        int count = agendas != null ? Math.max(PAGE_SIZE, agendas.size()) : PAGE_SIZE;
        agendas = StudyPlanHelper.getAgendaList(this, DateUtils.getToday(), count, false);

        adapter = new FullAgendaAdapter(this, agendas);
        recyclerView.setAdapter(adapter);
    }

    private void loadMoreAgendas() {
        if (agendas.isEmpty()) return;

        // The next page starts on the day after the last day shown.
        AgendaModel last = agendas.get(agendas.size() - 1);
        RealmList<AgendaModel> more = StudyPlanHelper.getAgendaList(this, DateUtils.addDays(last.getDate(), 1), PAGE_SIZE, false);

        if (!more.isEmpty()) {
            agendas.addAll(more);
            recyclerView.post(() -> adapter.setAgendas(agendas));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_agenda_full);

        setupToolbar();
        setupRecyclerView();
        loadAgendas();
    }

    /**
     * 500 comes back from a session opened here and from adding a session on a day.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 500) {
            setResult(RESULT_OK);
            loadAgendas();
        }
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
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_reverse_fade, R.anim.slide_in_reverse);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.setCurrentScreen(this, "Agenda - Full Agenda");
    }
}
