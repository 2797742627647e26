package com.pelsavik.easystudy;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.navigation.setup.PreIntroActivity;
import com.pelsavik.easystudy.navigation.setup.plan.SetupActivityPlan;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class LauncherTest extends AppTestCase {

    private static String launch() {
        PreIntroActivity activity = Robolectric.buildActivity(PreIntroActivity.class).setup().get();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void freshInstallOpensTheSetupWizard() {
        assertEquals(SetupActivityPlan.class.getName(), launch());
    }

    @Test
    public void withAPlanTheLauncherOpensTheMainScreen() {
        createCyclePlan(new int[]{1, 1, 1, 1, 1, 1, 1}, "Maths", "History");
        assertEquals(MainActivity.class.getName(), launch());
    }
}
