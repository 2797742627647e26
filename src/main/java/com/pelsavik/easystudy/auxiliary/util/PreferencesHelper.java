/*
 * Reads and writes app settings kept in private SharedPreferences files grouped by concern:
 * billing, backup, date, notifications, migrations and app version. Each accessor opens its file
 * by name on every call and writes with apply(), so the write reaches disk asynchronously while a
 * read made right after already sees the new value. Getters fall back to fixed defaults (false, 0,
 * -1, an empty string or "20:00") when a key was never written. Two methods work on Realm instead:
 * one copies notification times from UserSettings into preferences, and one renumbers study
 * sessions.
 */
package com.pelsavik.easystudy.auxiliary.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.pelsavik.easystudy.models.realm.UserSettings;
import com.pelsavik.easystudy.notifications.BootReceiver;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;

public class PreferencesHelper
{
    public static void enableBootReceiver(Context context)
    {
        // Enabling the BootReceiver component lets it receive boot broadcasts; DONT_KILL_APP keeps
        // the running process alive, and the enabled state persists across restarts.
        ComponentName bootReceiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(bootReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static void setPremium(Context context, boolean isPremium)
    {
        // Every billing accessor opens the file "billinng", so the name must stay exactly the same
        // in all of them.
        SharedPreferences sharedPreferences = context.getSharedPreferences("billinng", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("isPremium", isPremium).apply();
    }

    public static void setAutoRenew(Context context, boolean isAutoRenew)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("billinng", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("isAutoRenewOn", isAutoRenew).apply();
    }

    public static Boolean isPremium(Context context)
    {
        // Returns false when no purchase state has been stored.
        return context.getSharedPreferences("billinng", Context.MODE_PRIVATE).getBoolean("isPremium", false);
    }

    public static void setMonthSemesterAnnual(Context context, Integer monthSemesterAnnual)
    {
        // The Integer is unboxed for putInt, so a null argument throws.
        SharedPreferences sharedPreferences = context.getSharedPreferences("billinng", Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("monthSemesterAnnual", monthSemesterAnnual).apply();
    }

    public static void setProductSku(Context context, String productSKU)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("billinng", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("productSKU", productSKU).apply();
    }

    public static void clearProductSku(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("billinng", Context.MODE_PRIVATE);
        // Stores an empty string instead of removing the key, so later reads return "" rather than
        // the missing-key default.
        sharedPreferences.edit().putString("productSKU", "").apply();
    }

    public static void incrementBackupAttempts(Context context)
    {
        // Reads the current count, which is 0 if unset, and stores it plus one; for example a
        // stored 2 becomes 3.
        int backupCount = getDidTryToBackup(context);
        SharedPreferences sharedPreferences = context.getSharedPreferences("backup", Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("didTryToBackup", ++backupCount).apply();
    }

    public static void setDidTryToBackup(Context context, int backup)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("backup", Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("didTryToBackup", backup).apply();
    }

    public static int getDidTryToBackup(Context context)
    {
        SharedPreferences backupInfo = context.getSharedPreferences("backup", Context.MODE_PRIVATE);
        // Returns 0 when no attempt has been recorded.
        return backupInfo.getInt("didTryToBackup", 0);
    }

    public static boolean isBackupOn(Context context)
    {
        SharedPreferences backupInfo = context.getSharedPreferences("backup", Context.MODE_PRIVATE);
        return backupInfo.getBoolean("isBackupOn", false);
    }

    public static void setBackupOn(Context context, boolean isOn)
    {
        SharedPreferences backupInfo = context.getSharedPreferences("backup", Context.MODE_PRIVATE);
        backupInfo.edit().putBoolean("isBackupOn", isOn).apply();
    }

    public static boolean isBackupWifiOnly(Context context)
    {
        SharedPreferences backupInfo = context.getSharedPreferences("backup", Context.MODE_PRIVATE);
        return backupInfo.getBoolean("backupWifiOnly", false);
    }

    public static void setBackupWifiOnly(Context context, boolean backupWifiOnly)
    {
        SharedPreferences backupInfo = context.getSharedPreferences("backup", Context.MODE_PRIVATE);
        backupInfo.edit().putBoolean("backupWifiOnly", backupWifiOnly).apply();
    }

    public static int getBackupDone(Context context)
    {
        SharedPreferences backupInfo = context.getSharedPreferences("backup", Context.MODE_PRIVATE);
        // Returns -1 when no result code has been stored yet.
        return backupInfo.getInt("isBackupDone", -1);
    }

    public static void setBackupDone(Context context, int code)
    {
        SharedPreferences backupInfo = context.getSharedPreferences("backup", Context.MODE_PRIVATE);
        backupInfo.edit().putInt("isBackupDone", code).apply();
    }

    public static int getBackupFrequency(Context context)
    {
        SharedPreferences backupInfo = context.getSharedPreferences("backup", Context.MODE_PRIVATE);
        // Returns -1 when no frequency has been stored.
        return backupInfo.getInt("frequency", -1);
    }

    public static void setBackupFrequency(Context context, int frequency)
    {
        SharedPreferences backupInfo = context.getSharedPreferences("backup", Context.MODE_PRIVATE);
        backupInfo.edit().putInt("frequency", frequency).apply();
    }

    public static String getBackupDate(Context context)
    {
        SharedPreferences backupInfo = context.getSharedPreferences("backup", Context.MODE_PRIVATE);
        // The date and time of a backup are stored as separate strings, and each is empty until
        // first set.
        return backupInfo.getString("date", "");
    }

    public static void setBackupDate(Context context, String date)
    {
        SharedPreferences backupInfo = context.getSharedPreferences("backup", Context.MODE_PRIVATE);
        backupInfo.edit().putString("date", date).apply();
    }

    public static long getBackupSize(Context context)
    {
        SharedPreferences backupInfo = context.getSharedPreferences("backup", Context.MODE_PRIVATE);
        // The size is 0 when it has never been stored.
        return backupInfo.getLong("size", 0);
    }

    public static void setBackupSize(Context context, long size)
    {
        SharedPreferences backupInfo = context.getSharedPreferences("backup", Context.MODE_PRIVATE);
        backupInfo.edit().putLong("size", size).apply();
    }

    public static String getBackupTime(Context context)
    {
        SharedPreferences backupInfo = context.getSharedPreferences("backup", Context.MODE_PRIVATE);
        return backupInfo.getString("time", "");
    }

    public static void setBackupTime(Context context, String time)
    {
        SharedPreferences backupInfo = context.getSharedPreferences("backup", Context.MODE_PRIVATE);
        backupInfo.edit().putString("time", time).apply();
    }

    public static boolean isDateAlreadySet(Context context)
    {
        // Uses the separate "date" file, which is different from the "date" key inside the billing
        // file.
        SharedPreferences dateInfo = context.getSharedPreferences("date", Context.MODE_PRIVATE);
        return dateInfo.getBoolean("alreadySet", false);
    }

    private static String getBillingDateString(Context context)
    {
        SharedPreferences dateInfo = context.getSharedPreferences("billinng", Context.MODE_PRIVATE);
        return dateInfo.getString("date", "");
    }

    public static Date getBillingDateAsDate(Context context)
    {
        String date = getBillingDateString(context);

        // An empty string means no billing date was stored, so null is returned. Otherwise the
        // text is parsed with DateUtils.parseDateTime, so it must be in the format written by
        // setBillingDate and resetBillingDate.
        if (!date.isEmpty())
            return DateUtils.parseDateTime(date);

        return null;
    }

    public static void setBillingDate(Context context, Date date)
    {
        SharedPreferences dateInfo = context.getSharedPreferences("billinng", Context.MODE_PRIVATE);
        dateInfo.edit().putString("date", DateUtils.formatDateTime(date)).apply();
    }

    public static void resetBillingDate(Context context)
    {
        SharedPreferences dateInfo = context.getSharedPreferences("billinng", Context.MODE_PRIVATE);
        // Overwrites the billing date with DateUtils.getNowString(), which getBillingDateAsDate
        // later parses.
        dateInfo.edit().putString("date", DateUtils.getNowString()).apply();
    }

    public static void setDateAlreadySet(Context context, boolean alreadySet)
    {
        SharedPreferences dateInfo = context.getSharedPreferences("date", Context.MODE_PRIVATE);
        dateInfo.edit().putBoolean("alreadySet", alreadySet).apply();
    }

    public static void setSummary(Context context, String summary)
    {
        SharedPreferences notificationsInfo = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        notificationsInfo.edit().putString("summary", summary).apply();
    }

    public static void setPlan(Context context, String plan)
    {
        SharedPreferences notificationsInfo = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        notificationsInfo.edit().putString("plan", plan).apply();
    }

    public static String getSummaryTime(Context context)
    {
        SharedPreferences notificationsInfo = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        // Falls back to "20:00" when unset. hasNotificationTimes instead reads with an empty
        // default so it can tell that the value is unset.
        return notificationsInfo.getString("summaryTime", "20:00");
    }

    public static String getPlanTime(Context context)
    {
        SharedPreferences notificationsInfo = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        return notificationsInfo.getString("planTime", "20:00");
    }

    public static boolean hasNotificationTimes(Context context)
    {
        SharedPreferences notificationsInfo = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        String planTime = notificationsInfo.getString("planTime", "");
        String summaryTime = notificationsInfo.getString("summaryTime", "");
        // The two times are joined before the check, so the result is true if either one is
        // non-empty; it is false only when both are missing or empty.
        return !TextUtils.isEmpty(planTime + summaryTime);
    }

    public static void setNotificationTimes(Context context, String planTime, String summaryTime)
    {
        SharedPreferences notificationsInfo = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        // Each put uses its own editor and apply().
        notificationsInfo.edit().putString("planTime", planTime).apply();
        notificationsInfo.edit().putString("summaryTime", summaryTime).apply();
        // Saving times always turns notifications on, so a caller that wants them off must call
        // disableNotifications afterwards.
        notificationsInfo.edit().putBoolean("areNotificationsOn", true).apply();
    }

    public static void disableNotifications(Context context)
    {
        SharedPreferences notificationsInfo = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        notificationsInfo.edit().putBoolean("areNotificationsOn", false).apply();
    }

    public static boolean areNotificationsOn(Context context)
    {
        SharedPreferences notificationsInfo = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        // Defaults to false until setNotificationTimes has run.
        return notificationsInfo.getBoolean("areNotificationsOn", false);
    }

    public static void restoreNotificationSettings(Context context)
    {
        Realm realm = Realm.getDefaultInstance();
        // Only the first UserSettings record is read; if there is none, nothing is restored.
        UserSettings settings = realm.where(UserSettings.class).findFirst();

        // get notification times from realm and restore them to preferences if none are stored there
        if (settings != null && !hasNotificationTimes(context))
        {
            PreferencesHelper.setNotificationTimes(context, settings.getDailyPlanTime(), settings.getDailySummaryTime());

            // setNotificationTimes has just switched notifications on, so the off state saved in
            // Realm is applied again here.
            if (!settings.hasNotificationsOn())
                PreferencesHelper.disableNotifications(context);
        }
    }

    public static void setMigrationDone(Context context, long versionCode, boolean isDone)
    {
        SharedPreferences migrationsPreferences = context.getSharedPreferences("migrations", Context.MODE_PRIVATE);
        // Each flag is keyed by the version code written as a string, so version 42 uses the key
        // "42"; a version that was never marked reads as not done.
        migrationsPreferences.edit().putBoolean(String.valueOf(versionCode), isDone).apply();
    }

    public static boolean isMigrationDone(Context context, long versionCode)
    {
        SharedPreferences migrationsPreferences = context.getSharedPreferences("migrations", Context.MODE_PRIVATE);
        return migrationsPreferences.getBoolean(String.valueOf(versionCode), false);
    }

    public static void resetSessionNumbers()
    {
        // For each subject, the non-review sessions sorted by ascending date get session numbers
        // 1, 2, 3 and so on; review sessions are left unchanged. For example, sessions on days 5,
        // 2 and 9 get numbers 2, 1 and 3.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<SubjectModel> subjects = realm.where(SubjectModel.class).findAll();

        // A single transaction around the loop makes all the renumbering commit together.
        realm.beginTransaction();
        for (SubjectModel subject : subjects)
        {
            // Numbering starts again at 1 for each subject.
            int sessionCount = 1;

            RealmResults<StudySessionModel> sessions = realm.where(StudySessionModel.class)
                    .equalTo("subjectId", subject.getId())
                    .equalTo("isReview", false)
                    .findAll()
                    .sort("date", Sort.ASCENDING);

            for (StudySessionModel session : sessions)
            {
                session.setSessionNumber(sessionCount);
                sessionCount++;
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    public static boolean isUpdateNeeded(Context context)
    {
        SharedPreferences notificationsInfo = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        // Defaults to true, so until setNeedToUpdate(false) is called this reports that an update
        // is needed.
        return notificationsInfo.getBoolean("needToUpdate", true);
    }

    public static void setNeedToUpdate(Context context, boolean needToUpdate)
    {
        SharedPreferences notificationsInfo = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        notificationsInfo.edit().putBoolean("needToUpdate", needToUpdate).apply();
    }

    public static void saveAppVersion(Context context)
    {
        SharedPreferences appInfo = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        // Stores the version string from AppUtils.getAppVersion. getAppVersion below returns this
        // stored copy, not the version currently running, and it is empty until saved.
        appInfo.edit().putString("version", AppUtils.getAppVersion(context)).apply();
    }

    public static String getAppVersion(Context context)
    {
        SharedPreferences appInfo = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        return appInfo.getString("version", "");
    }
}
