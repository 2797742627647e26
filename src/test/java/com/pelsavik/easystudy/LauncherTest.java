package com.pelsavik.easystudy;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.navigation.setup.PreIntroActivity;
import com.pelsavik.easystudy.navigation.setup.plan.SetupActivityPlan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void freshInstallOpensTheSetupWizard() {
        PreIntroActivity activity = Robolectric.buildActivity(PreIntroActivity.class).setup().get();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(SetupActivityPlan.class.getName(), next.getComponent().getClassName());
    }
}
