package com.pelsavik.easystudy.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Builds the notification channel of one kind of notification (Android O and later). The caller
 * registers the returned channel with the NotificationManager. The context is taken as the
 * callers pass it; the channel itself does not need it.
 */
public class NotificationChannelBuilder {

    private final String id;
    private final String name;
    private final String description;

    public NotificationChannelBuilder(Context context, String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public NotificationChannel build() {
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(description);
        return channel;
    }
}
