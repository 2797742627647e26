/*
 * Runs at process start, before any activity, so getAppContext and Realm.getDefaultInstance work
 * for the rest of the app.
 */
package com.pelsavik.easystudy;

import android.app.Application;
import android.content.Context;

import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.database.migration.DatabaseMigration;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * Keeps the application context, opens the database at the current schema version and starts the
 * analytics tracker.
 */
public class EasyStudyApplication extends Application {

    /**
     * Realm runs DatabaseMigration when a stored database has a lower version than this, so a
     * model change needs this number raised.
     */
    private static final long SCHEMA_VERSION = 9;

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        // Realm.init must run before the configuration builder is used.
        Realm.init(this);
        RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(SCHEMA_VERSION)
                .migration(new DatabaseMigration())
                .build();
        Realm.setDefaultConfiguration(config);

        AnalyticsHelper.initialize(this);
    }

    public static Context getAppContext() {
        return appContext;
    }
}
