package com.pelsavik.easystudy.navigation.setup.plan;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.adapters.SubjectChooseAdapter;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.helpers.SubjectsCheckItemListener;
import com.pelsavik.easystudy.models.realm.SubjectModel;

import io.realm.RealmList;

/**
 * Lets the user pick one of the wizard's subjects for an extra study session. The subjects come
 * as indexed extras (subject0, subjectId0, subjectColor0 and so on, with the count in "total"),
 * and the chosen subject's id goes back in the "id" extra with RESULT_OK.
 */
public class SetupActivityPlanFixedDaysAdd extends AppCompatActivity implements SubjectsCheckItemListener {

    /**
     * Null while no subject is checked.
     */
    private SubjectModel selectedSubject;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupRecyclerView() {
        Bundle extras = getIntent().getExtras();
        RealmList<SubjectModel> subjects = new RealmList<>();

        int total = extras.getInt("total");
        for (int i = 0; i < total; i++) {
            subjects.add(new SubjectModel(extras.getString("subjectId" + i),
                    extras.getString("subject" + i),
                    extras.getString("subjectColor" + i)));
        }

        RecyclerView recyclerView = findViewById(R.id.setup_fixed_days_add_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new SubjectChooseAdapter(this, subjects, this));
    }

    @Override
    public void onSubjectChecked(SubjectModel model) {
        selectedSubject = model;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_plan_fixed_days_add);

        setupToolbar();
        setupRecyclerView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_setup_choose, menu);
        AppUtils.tintMenu(this, menu, null);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_setup_choose:
                if (selectedSubject == null) {
                    Toast.makeText(this, R.string.select_a_subject, Toast.LENGTH_SHORT).show();
                } else {
                    Intent data = new Intent();
                    data.putExtra("id", selectedSubject.getId());
                    setResult(RESULT_OK, data);
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_out_reverse_fade, R.anim.slide_in_reverse);
    }
}
