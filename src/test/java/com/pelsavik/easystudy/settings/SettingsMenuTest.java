/*
 * Robolectric tests of the settings menu. Each row on the settings page is clicked and the next
 * started activity or intent is checked against the screen it should open. Further tests cover the
 * help screen's device lines and feedback mail, and the Brazilian Portuguese menu with and without
 * paid access. A two-subject plan is made before each test so the settings page opens on an
 * existing plan.
 */
package com.pelsavik.easystudy.settings;

import static com.pelsavik.easystudy.settings.SettingsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.pelsavik.easystudy.AppTestCase;
import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.navigation.WebViewActivity;
import com.pelsavik.easystudy.navigation.billing.PaymentActivity;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.navigation.main.settings.MainSettingsCategory;
import com.pelsavik.easystudy.navigation.main.settings.MainSettingsNotifications;
import com.pelsavik.easystudy.navigation.main.settings.MainSettingsReviewCustom;
import com.pelsavik.easystudy.navigation.main.settings.MainSettingsStudyCycle;
import com.pelsavik.easystudy.navigation.main.settings.MainSettingsStudyDates;
import com.pelsavik.easystudy.navigation.main.settings.MainSettingsSubjectsPerDay;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

/** The settings menu and its categories. */
public class SettingsMenuTest extends AppTestCase {

    @Before
    public void makePlan() {
        createCyclePlan(new int[]{1, 1, 1, 1, 1, 1, 1}, "Maths", "History");
    }

    /**
     * Describes what a row click started as one string: for an explicit component, the class name
     * followed by the "category" extra, or -1 when the extra is absent, e.g.
     * "...MainSettingsCategory1"; otherwise the action, a space and the data.
     */
    private static String opened(MainActivity main, int rowId) {
        main.findViewById(rowId).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees only
        // what its own click started.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() + intent.getIntExtra("category", -1)
                : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void eachRowOpensItsScreen() {
        MainActivity main = settingsPage();
        // Without paid access the upgrade row is visible, and in the default locale the materials
        // row is hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.settings_upgrade_to_pro).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.settings_category_materials).getVisibility());

        assertEquals(PaymentActivity.class.getName() + "-1", opened(main, R.id.settings_upgrade_to_pro));
        // Help and feedback opens the category screen with extra 1.
        assertEquals(MainSettingsCategory.class.getName() + "1", opened(main, R.id.settings_category_help_feedback));
        assertEquals(MainSettingsNotifications.class.getName() + "-1", opened(main, R.id.settings_category_notifications));
        // Backup without access also leads to the payment screen.
        assertEquals(PaymentActivity.class.getName() + "-1", opened(main, R.id.settings_category_backup));
        // This row starts a view intent on a web address rather than one of the app's activities.
        assertEquals(Intent.ACTION_VIEW + " https://play.google.com/store/apps/dev?id=1234567890123456789&hl=pt_BR",
                opened(main, R.id.settings_category_aplicativos_legais));

        main.findViewById(R.id.settings_category_plan_configuration).performClick();
        MainSettingsCategory plan = next(main, MainSettingsCategory.class);
        // The plan configuration category shows its title and four rows, read from every text on
        // its window.
        assertEquals(Arrays.asList("Plan configuration", "Review intervals", "Study cycle order",
                "Subjects per weekday", "Study dates and breaks"), texts(plan.getWindow().getDecorView()));
        int[] rows = {R.id.category_review_custom, R.id.category_study_cycle, R.id.category_subjects_per_day, R.id.category_study_dates};
        Class<?>[] screens = {MainSettingsReviewCustom.class, MainSettingsStudyCycle.class, MainSettingsSubjectsPerDay.class, MainSettingsStudyDates.class};
        // The rows and screens arrays pair up by index.
        for (int i = 0; i < rows.length; i++) {
            plan.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(plan).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void helpAndFeedbackOffersTheReviewPageAndAMailWithTheDeviceLines() {
        MainActivity main = settingsPage();
        main.findViewById(R.id.settings_category_help_feedback).performClick();
        MainSettingsCategory help = next(main, MainSettingsCategory.class);
        String device = text(help, R.id.category_device_info);
        // The device text starts with the app version and an Android line; it is reused below to
        // check the mail.
        assertTrue(device.startsWith("Version: " + AppUtils.getAppVersion(help) + "\nAndroid: "));

        help.findViewById(R.id.category_review_help).performClick();
        assertEquals(WebViewActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        help.findViewById(R.id.category_feedback).performClick();
        Intent mail = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The address is a bare "mailto:", and the mail body ends with the device text, so
        // feedback carries it.
        assertEquals("mailto:", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(device));
    }

    @Test
    @Config(qualifiers = "pt-rBR")
    public void inBrazilianPortugueseMaterialsShowAndWithAccessTheUpgradeRowHides() {
        // The pt-rBR qualifier runs this test in that locale, where the materials row is shown.
        MainActivity main = settingsPage();
        main.findViewById(R.id.settings_category_materials).performClick();
        MainSettingsCategory materials = next(main, MainSettingsCategory.class);
        // The materials category shows a single text, the settings_materials string.
        assertEquals(Collections.singletonList(materials.getString(R.string.settings_materials)),
                texts(materials.getWindow().getDecorView()));

        main.findViewById(R.id.settings_upgrade_to_pro).performClick();
        PaymentActivity paywall = next(main, PaymentActivity.class);
        restorePurchase(paywall);
        // Once the paywall's result is passed back, the settings page hides the upgrade row and
        // keeps the materials row.
        returnResult(paywall, main);
        assertEquals(View.GONE, main.findViewById(R.id.settings_upgrade_to_pro).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.settings_category_materials).getVisibility());
    }
}
