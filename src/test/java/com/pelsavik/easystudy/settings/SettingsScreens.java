package com.pelsavik.easystudy.settings;

import android.app.Activity;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelsavik.easystudy.AppTestCase;
import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.navigation.main.settings.MainSettingsCategory;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Walks the app's own joins between the settings screens and reads what they show. */
final class SettingsScreens {

    private SettingsScreens() {
    }

    /** The main screen with its settings page selected. */
    static MainActivity settingsPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.main_navigation)).setSelectedItemId(R.id.navigation_settings);
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Opens the plan configuration category from the settings page, then its row {@code rowId}. */
    static <T extends Activity> T planScreen(MainActivity main, int rowId, Class<T> screen) {
        main.findViewById(R.id.settings_category_plan_configuration).performClick();
        MainSettingsCategory category = AppTestCase.next(main, MainSettingsCategory.class);
        category.findViewById(rowId).performClick();
        return AppTestCase.next(category, screen);
    }

    /** The save item of a screen whose toolbar holds menu_save. */
    static MenuItem saveItem(Activity activity) {
        ShadowLooper.idleMainLooper();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_save);
    }

}
