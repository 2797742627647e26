/*
 * Settings menu shown inside MainActivity, where each category row uses this fragment as its click
 * listener. onClick maps the clicked view id to an Intent and starts it from the host activity
 * with request code 500. The host reference is captured in onAttach and cleared in onDetach.
 * Layout setup, access checks and intent building all use it. Rows for upgrading and for materials
 * are hidden depending on access and locale.
 */
package com.pelsavik.easystudy.navigation.main.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.backup.BackupActivity;
import com.pelsavik.easystudy.helpers.TitleFragmentController;
import com.pelsavik.easystudy.navigation.billing.PaymentActivity;
import com.pelsavik.easystudy.navigation.main.MainActivity;

public class MainSettingsMenuFragment extends Fragment implements View.OnClickListener, TitleFragmentController {

    /**
     * Set only when the attached context is a MainActivity; null before onAttach and after
     * onDetach.
     */
    private MainActivity activity;

    private void setupCategories(View view) {

        TextView upgradeToPro = view.findViewById(R.id.settings_upgrade_to_pro);

        // With access granted, the upgrade row and its divider are hidden and get no listener, so
        // onClick never sees that id in that state.
        if (AppUtils.isAccessGranted(activity)) {
            upgradeToPro.setVisibility(View.GONE);
            view.findViewById(R.id.settings_upgrade_to_pro_line).setVisibility(View.GONE);
        } else {
            upgradeToPro.setOnClickListener(this);
        }

        view.findViewById(R.id.settings_category_plan_configuration).setOnClickListener(this);
        view.findViewById(R.id.settings_category_help_feedback).setOnClickListener(this);

        LinearLayout materialCategory = view.findViewById(R.id.settings_category_materials);

        // The materials row is clickable only when isBrazilianPortuguese returns true; otherwise
        // it and its divider line are hidden.
        if (AppUtils.isBrazilianPortuguese()) {
            materialCategory.setOnClickListener(this);
        } else {
            materialCategory.setVisibility(View.GONE);
            view.findViewById(R.id.settings_category_materials_line).setVisibility(View.GONE);
        }

        view.findViewById(R.id.settings_category_notifications).setOnClickListener(this);
        view.findViewById(R.id.settings_category_backup).setOnClickListener(this);
        view.findViewById(R.id.settings_category_aplicativos_legais).setOnClickListener(this);

        TextView version = view.findViewById(R.id.settings_version);
        version.setText(AppUtils.getAppVersion(activity));
    }

    @Override
    public String getTitle() {
        return getString(R.string.menu_main_settings);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Any other host leaves activity null.
        if (context instanceof MainActivity) {
            this.activity = (MainActivity) context;
        }
    }

    @Override
    public void onClick(View v) {

        Intent openIntent;
        // Activities are started on the host activity, so their results reach MainActivity's
        // onActivityResult with this code rather than the fragment's.
        int requestCode = 500;

        // Read on every click, though only the backup case uses it.
        boolean accessGranted = AppUtils.isAccessGranted(activity);

        switch (v.getId()) {
            case R.id.settings_upgrade_to_pro:
                openIntent = AppUtils.paymentIntent(activity);
                break;
            case R.id.settings_category_help_feedback:
                // Three rows open the same MainSettingsCategory screen, told apart by the
                // "category" extra: 1 for help and feedback, 2 for materials, 0 for plan
                // configuration.
                openIntent = new Intent(activity, MainSettingsCategory.class);
                openIntent.putExtra("category", 1);
                break;
            case R.id.settings_category_materials:
                openIntent = new Intent(activity, MainSettingsCategory.class);
                openIntent.putExtra("category", 2);
                break;
            case R.id.settings_category_plan_configuration:
                openIntent = new Intent(activity, MainSettingsCategory.class);
                openIntent.putExtra("category", 0);
                break;
            // Notifications and backup start their activity here and return, skipping the shared
            // start at the end of the method.
            case R.id.settings_category_notifications:
                openIntent = new Intent(activity, MainSettingsNotifications.class);
                activity.startActivityForResult(openIntent, requestCode);
                activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                return;
            case R.id.settings_category_backup:
                // Without access, the backup row opens PaymentActivity instead of BackupActivity.
                if (accessGranted) {
                    openIntent = new Intent(activity, BackupActivity.class);
                } else {
                    openIntent = new Intent(activity, PaymentActivity.class);
                }
                activity.startActivityForResult(openIntent, requestCode);
                activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                return;
            case R.id.settings_category_aplicativos_legais:
                // Opened with ACTION_VIEW through the fragment's own startActivity, not for a
                // result; if no app can handle it, the same address is handed to AppUtils.openUrl.
                try {
                    AnalyticsHelper.logEvent("config_aplicativos_legais", "System", "the user accessed the Example Studio website");
                    openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=1234567890123456789&hl=pt_BR"));
                    startActivity(openIntent);
                } catch (ActivityNotFoundException exception) {
                    exception.printStackTrace();
                    AppUtils.openUrl(activity, "https://play.google.com/store/apps/dev?id=1234567890123456789&hl=pt_BR");
                }
                return;
            default:
                // Unknown ids do nothing.
                return;
        }

        // Shared path for the upgrade row and the three category rows, which only build openIntent
        // in the switch.
        activity.startActivityForResult(openIntent, requestCode);
        activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // onAttach runs before onCreateView, so activity is already set when setupCategories uses
        // it.
        View view = inflater.inflate(R.layout.fragment_main_settings_new, container, false);

        setupCategories(view);

        return view;
    }

    @Override
    public void onDetach() {
        // Cleared so the fragment holds no reference to the host once detached.
        this.activity = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.setCurrentScreen(activity, "Main - More");
    }
}
