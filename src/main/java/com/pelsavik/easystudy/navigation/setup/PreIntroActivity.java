package com.pelsavik.easystudy.navigation.setup;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsavik.easystudy.auxiliary.util.PreferencesHelper;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.navigation.setup.plan.SetupActivityPlan;

/**
 * The launcher, also opened by the daily notifications and after a restore. It shows nothing of
 * its own: while no study plan exists it opens the setup wizard, otherwise the main screen, and
 * then closes itself.
 */
public class PreIntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;
        // The flag is set once the first study plan has been created.
        if (PreferencesHelper.isDateAlreadySet(this)) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, SetupActivityPlan.class);
        }

        startActivity(intent);
        finish();
    }
}
